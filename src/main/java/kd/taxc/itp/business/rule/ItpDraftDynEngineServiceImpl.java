/*
 * Engine service for dynamic fetch forms that reads its access configuration from the
 * itp_accessconfig entity and works out the date range each custom source query uses.
 * businessHandler matches access configurations to each organization, collects the amounts for
 * them, and builds the fetch result from those amounts, using methods inherited from
 * ItpDraftEngineServiceImpl.
 */
package kd.taxc.itp.business.rule;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 动态取数表单-引擎服务实现类
 */
public class ItpDraftDynEngineServiceImpl extends ItpDraftEngineServiceImpl {
	private static Log logger = LogFactory.getLog(ItpDraftDynEngineServiceImpl.class);

	/**
	 * Setting the field in the constructor means every inherited method that reads
	 * accessConfigEntityName on this instance sees itp_accessconfig.
	 */
	public ItpDraftDynEngineServiceImpl() {
		//修改配置取数表单实体名称
		accessConfigEntityName = "itp_accessconfig";
	}

	@Override
	protected RuleAccessConfigService registerRuleAccessConfigService() {
		return getRuleFetchBusiness();
	}

	public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
		RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(),engineParamDto.getSkssqq(), engineParamDto.getSkssqz(), engineParamDto.getTemplateId(),engineParamDto.getDraftPurpose());
		//每个组织对应的取数表单配置业务
		Map<Long, List<DynamicObject>> orgMatchAccessConfigMap = getAllOrgMatchAccessConfigMap(engineParamDto);
		/*******循环执行抽取数据*******/
		ruleFetchMainDto = handleBuildRuleFetchMainDto(engineParamDto, getAllOrgAccessAmount(engineParamDto, orgMatchAccessConfigMap));
		return ruleFetchMainDto;
	}

	/**
	 * Start date is January 1 of the year of skssqq, unless the row's advanced configuration is
	 * exactly snzhqs, which keeps skssqq, or uses skssqz when the row's filter contains
	 * isadjustperiod = '1'. For a period starting in April the default start is January 1 of that
	 * year. Extended params customsource_skssqq and customsource_skssqz, when present, override
	 * either end.
	 */
	@Override
	protected Date[] timeConversionBeforeCustomSourceQuery(RuleEngineParamDto engineParamDto, RuleAccessDetailDto detailRowDto) {
		/*
		 *默认逻辑：本年1月1日至申报期末
		 *snzhqs：申报期起至申报期末；查询条件含 isadjustperiod = '1' 时为申报期末至申报期末
		 */
		boolean convertDate = true;
		// With no detail row, convertDate stays true, so the branch that reads the row's condition
		// is never reached with a null row.
		if (ObjectUtils.isNotEmpty(detailRowDto)) {
			convertDate = !"snzhqs".equals(detailRowDto.getAdvancedConfJson());
		}
		//取参数信息
		Date customsourceSkssqq = (Date) engineParamDto.getExtendParams().get("customsource_skssqq");
		if (customsourceSkssqq == null) {
			//基础转换逻辑（获取本年1月1日）
			customsourceSkssqq = convertDate ? DateUtils.getFirstDateOfYear(engineParamDto.getSkssqq()) : engineParamDto.getSkssqq();
			//取关联字段值设置转换逻辑
			if (!convertDate) {
				// If building the filter fails, the message is logged at info level and the start
				// stays skssqq.
				try {
					//查询条件作为判定关联字段条件
					if (ObjectUtils.isNotEmpty(detailRowDto.getConditionJson())) {
						String filterString = FilterBuilderUtils.buildFilter(detailRowDto.getConditionJson(), MultiTableEnum.TSD001.getDeclareMainTable()).toString();
						boolean flag = filterString.contains("isadjustperiod = '1'");
						if (flag) {
							customsourceSkssqq = engineParamDto.getSkssqz();
						}
					}
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
			}
		}

		Date customsourceSkssqz = (Date) engineParamDto.getExtendParams().get("customsource_skssqz");
		// The end date defaults to skssqz whatever the advanced configuration is.
		if (customsourceSkssqz == null) {
			//基础转换逻辑（获取本次申报期末）
			customsourceSkssqz = engineParamDto.getSkssqz();
		}
		return new Date[]{customsourceSkssqq, customsourceSkssqz};
	}
}
