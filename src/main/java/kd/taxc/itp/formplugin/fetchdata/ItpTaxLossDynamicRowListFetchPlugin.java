/*
 * Supplies the rows for one dynamic row of a tax-loss template. query builds the lists for every
 * dynamic row through batchFetchDynRowList, then returns the list keyed by the "dynRowNo" extend
 * parameter. batchFetchDynRowList checks that the dates, template id, tax system and org are
 * present, parses the ids to Long and hands them to ItpTaxLossDraftBussiness.buildDynRowList.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.itp.business.papers.ItpTaxLossDraftBussiness;

/**
 * @description:批量动态行列表取数插件
 */
public class ItpTaxLossDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {

	private static final Log logger = LogFactory.getLog(ItpTaxLossDynamicRowListFetchPlugin.class);

	public static final String TAX_SYSTEM = "taxsystem";
	public static final String TEMPLATE_ID = "templateId";

	@Override
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		Map<String, List<Map<String, Object>>> fetchItemListMap = this.batchFetchDynRowList(bussinessParamsVo);
		// "dynRowNo" must be present in the extend parameters, because toString is called on it
		// directly.
		String dynRowNo = bussinessParamsVo.getExtendParams().get("dynRowNo").toString();
		// A row number with no entry in the map gives an empty list rather than null, so callers
		// can iterate the result without checking it.
		return fetchItemListMap.get(dynRowNo) == null ? new ArrayList<>() : fetchItemListMap.get(dynRowNo);
	}

	/**
	 * 批量取数
	 */
	private Map<String, List<Map<String, Object>>> batchFetchDynRowList(BussinessParamsVo bussinessParamsVo) {
		Map<String, List<Map<String, Object>>> result = new HashMap<>(8);

		Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();

		// If any one input is missing, the result is an empty map, so query returns an empty list
		// instead of failing.
		if (bussinessParamsVo.getStartDate() == null || bussinessParamsVo.getEndDate() == null
				|| extendParams.get(TEMPLATE_ID) == null || extendParams.get(TAX_SYSTEM) == null
				|| bussinessParamsVo.getOrgId() == null) {
			return result;
		}
		// 模板id
		Long templateId = Long.parseLong(extendParams.get(TEMPLATE_ID).toString());
		// 税收制度
		Long taxSystemId = Long.parseLong(extendParams.get(TAX_SYSTEM).toString());
		// 组织
		Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());

		Date startDate = bussinessParamsVo.getStartDate();
		Date endDate = bussinessParamsVo.getEndDate();

		logger.info("当期动态行取数参数[组织：{},模板id:{},税收制度:{}, 时间:{} - {}]", orgId, templateId, taxSystemId, startDate, endDate);

		// The lists for all dynamic rows are rebuilt on every query call, although each call uses
		// only one of them. The template id, tax system and org id are parsed from their string
		// form, so a non-numeric value throws NumberFormatException.
		return ItpTaxLossDraftBussiness.buildDynRowList(orgId, taxSystemId, startDate, endDate, templateId);
	}

}
