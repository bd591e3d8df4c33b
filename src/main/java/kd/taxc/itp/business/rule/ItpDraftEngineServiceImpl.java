/*
 * Builds income tax draft fetch results on top of the shared rule engine: the base class calls
 * these hooks to pick the query period, expand a summary tax org into its member orgs, rewrite
 * each rule's filter JSON, and fold the fetched details into a main DTO. A lazily created
 * singleton supplies the access configuration service that the base engine registers. The date
 * logic and the per-project totals treat one access project,
 * ItpFetchDataBussiness.FETCH_XXYHQY_ID, as a special case: it uses a month-start period and
 * amounts divided by 10000 and rounded to two places. buildFilter is applied to every detail row
 * before the main DTO is assembled, so the condition JSON stored in each fetch detail already
 * carries the template filters.
 */
package kd.taxc.itp.business.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.fetchdata.ItpFetchDataBussiness;
import kd.taxc.itp.business.taxorg.ItpTaxcOrgGroupCommonBusiness;
import kd.taxc.itp.common.constant.DraftConstant;

import org.apache.commons.lang3.ObjectUtils;

/**
* 草稿取数实现类
**/
public class ItpDraftEngineServiceImpl extends AbstractRuleEngineService {
    /**
     * Shared logger; only used to record exceptions swallowed while inspecting a rule's condition
     * JSON during date conversion.
     */
    private static Log logger = LogFactory.getLog(ItpDraftEngineServiceImpl.class);

    /**
     * Points the inherited accessConfigEntityName at the ITP access config entity; the same name
     * is later written into every cell summary DTO this class builds.
     */
    public ItpDraftEngineServiceImpl() {
        this.accessConfigEntityName = "itp_accessconfig";
    }

    /**
     * Holder class for lazy initialization: the JVM creates the ItpDraftAccessConfigServiceImpl
     * instance once, thread-safely, the first time getRuleFetchBusiness reads the field.
     */
    private static class RuleAccessConfigServiceInner {
        private static final RuleAccessConfigService ruleFetchBusiness = new ItpDraftAccessConfigServiceImpl();
    }

    /**
     * Returns the single shared access config service; each engine instance registers this same
     * object.
     */
    public static RuleAccessConfigService getRuleFetchBusiness() {
        return ItpDraftEngineServiceImpl.RuleAccessConfigServiceInner.ruleFetchBusiness;
    }

    /**
     * Hook the base engine calls to obtain the service that loads access configuration; it always
     * hands back the shared singleton.
     */
    @Override
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        return getRuleFetchBusiness();
    }

    /**
     * Chooses the start and end dates for a custom-source query. In the special project case, the
     * result is the first day of the end month through the end date. That happens only when both
     * period dates are present and getMonthOfDate(end) minus getMonthOfDate(start) is exactly 2.
     * For example, a start in April and an end on June 30 give June 1 through June 30. Otherwise,
     * explicit extend-param dates win, and the defaults are described below.
     */
    @Override
    protected Date[] timeConversionBeforeCustomSourceQuery(RuleEngineParamDto engineParamDto, RuleAccessDetailDto detailRowDto) {
        DynamicObject accessConfigObject = detailRowDto == null ? null : detailRowDto.getAccessConfigObject();
        if (ObjectUtils.isNotEmpty(accessConfigObject)
                && ObjectUtils.isNotEmpty(accessConfigObject.getString("accessproject.id"))
                && ItpFetchDataBussiness.FETCH_XXYHQY_ID.equals(accessConfigObject.getString("accessproject.id"))) {
            Date skssqq = engineParamDto.getSkssqq();
            Date skssqz = engineParamDto.getSkssqz();
            if (ObjectUtils.isNotEmpty(skssqq) && ObjectUtils.isNotEmpty(skssqz) && DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq) == 2) {
                return new Date[]{DateUtils.getFirstDateOfMonth(skssqz), skssqz};
            }
        }
        // The start date moves back to the first day of its year unless the row's advanced config
        // is "snzhqs". A null row keeps conversion on, so the code below that reads detailRowDto
        // only runs for a non-null row.
        boolean convertDate = true;
        if (ObjectUtils.isNotEmpty(detailRowDto)) {
            convertDate = !"snzhqs".equals(detailRowDto.getAdvancedConfJson());
        }

        // A "customsource_skssqq" value supplied in the extend params overrides every computed
        // start date.
        Date customsourceSkssqq = (Date) engineParamDto.getExtendParams().get("customsource_skssqq");
        if (customsourceSkssqq == null) {
            customsourceSkssqq = convertDate ? DateUtils.getFirstDateOfYear(engineParamDto.getSkssqq()) : engineParamDto.getSkssqq();
            if (!convertDate) {
                // For "snzhqs" rows, the condition is built against the TSD001 declare main table.
                // If the resulting filter text requires isadjustperiod = '1', the start date
                // becomes the period end, which narrows the range to a single date. A failure
                // while building the filter is logged at info level and leaves the start at
                // skssqq.
                try {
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
        // The end date is either the "customsource_skssqz" extend param or, when that is absent,
        // the period end unchanged.
        Date customsourceSkssqz = (Date) engineParamDto.getExtendParams().get("customsource_skssqz");
        if (customsourceSkssqz == null) {
            customsourceSkssqz = engineParamDto.getSkssqz();
        }
        return new Date[]{customsourceSkssqq, customsourceSkssqz};
    }

    /**
     * Expands one tax org into the list of orgs whose data is summed. The incoming params always
     * come first. The code then finds the org groups returned for this org with the arguments "2",
     * "qysds", "2", and keeps only those whose effect-to-invalid date range intersects the period.
     * Each member org that those groups return with declaration "3" is appended with the same
     * period, template, filters and extend params. Member org ids are not deduplicated.
     */
    @Override
    protected List<RuleEngineParamDto> handleSummaryTaxOrgList(RuleEngineParamDto ruleEngineParamDto) {
        List<RuleEngineParamDto> allSummaryTaxOrglist = new ArrayList<>();
        allSummaryTaxOrglist.add(ruleEngineParamDto);
        QFilter orgidFilter = new QFilter("orgrow.orgid", "=", ruleEngineParamDto.getTaxOrgId());
        QFilter declarationFilter = new QFilter("orgrow.declaration", "=", "2");
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        Date skssqq = ruleEngineParamDto.getSkssqq();
        Date skssqz = ruleEngineParamDto.getSkssqz();
        QFilter statusFilter = new QFilter("status", "=", "2");
        DynamicObjectCollection collection = ItpTaxcOrgGroupCommonBusiness.queryOrgGroupByDeclaration(ruleEngineParamDto.getTaxOrgId(), "2", "qysds", "2");
        // Group ids are made distinct before the member query, so a group listed on several rows
        // is queried once.
        List<Long> idList = collection.stream()
                .filter(o -> null != DateUtils.getIntersectionDate(o.getDate("effectdate"), o.getDate("invaliddate"), skssqq, skssqz))
                .map(s -> s.getLong("id")).distinct().collect(Collectors.toList());
        if (ObjectUtils.isNotEmpty(idList)) {
            QFilter idFilter = new QFilter("id", "in", idList);
            List<DynamicObject> dynamicObjects = ItpTaxcOrgGroupCommonBusiness.queryOrgGroupByIdsAndDeclaration(idList, "3");
            List<Long> orgids = dynamicObjects.stream().map(o -> o.getLong("orgrow.orgid")).collect(Collectors.toList());
            for (Long orgid : orgids) {
                allSummaryTaxOrglist.add(new RuleEngineParamDto(orgid, ruleEngineParamDto.getSkssqq(), ruleEngineParamDto.getSkssqz(), ruleEngineParamDto.getTemplateId(), ruleEngineParamDto.getAccessWhereFilter(), ruleEngineParamDto.getSharingPlanWhereFilter(), ruleEngineParamDto.getExtendParams(), ruleEngineParamDto.getDraftPurpose()));
            }
        }
        return allSummaryTaxOrglist;
    }

    /**
     * Two passes over the per-org access results. The first pass gathers every access project id
     * so that one lookup can map projects to report items. The second pass turns each rule's
     * detail list into a card and merges the cards into one cell summary per project id. The main
     * DTO's start date is the "originalSkssqq" extend param rather than the possibly converted
     * skssqq.
     */
    @Override
    protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto, List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {
        Date originalSkssqq = (Date) engineParamDto.getExtendParams().get("originalSkssqq");
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), originalSkssqq, engineParamDto.getSkssqz(), engineParamDto.getTemplateId(), engineParamDto.getDraftPurpose());
        //模板中配置的所有取数项目
        Set<String> accessProjectIdList = new HashSet<>();
        allOrgAccessResult.stream().forEach(orgMap -> {
            orgMap.entrySet().stream().forEach(orgEntry -> {
                orgEntry.getValue().stream().forEach(ruleRow -> {
                    ruleRow.entrySet().stream().forEach(accessDetailList -> {
                        accessDetailList.getValue().forEach(detailDto -> accessProjectIdList.add(detailDto.getAccessConfigObject().getString(accessConfig_ProjectId)));
                    });
                });
            });
        });
        //模板中配置的所有取数项目跟申报基础信息中取数项目的对应关系
        Map<String, String> rowColumnAccessProjectMap = this.getReportItemAccessProjectMap(engineParamDto, accessProjectIdList);
        //每一个取数项目的 建议纳税调整、原申报列报 总金额
        Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap = new HashMap<>();
        // Only the entry whose key equals the inherited entryentity name, ignoring case, is read
        // from each rule's result map; other keys are ignored.
        allOrgAccessResult.stream().forEach(orgMap -> {
            orgMap.entrySet().stream().forEach(orgEntry -> {
                Long orgId = orgEntry.getKey();
                List<Map<String, List<RuleAccessDetailDto>>> singleOrgAllAccessResultList = orgEntry.getValue();
                for (Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap : singleOrgAllAccessResultList) {
                    singleAccessConfigResultMap.entrySet().stream().filter(entry -> StringUtil.equalsIgnoreCase(entry.getKey(), entryentity)).forEach(entry -> {
                        List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();
                        //本次取数规则的取数明细
                        List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>(accessDetailDtoList.size());
                        //本次取数规则的总金额
                        BigDecimal sumFetchAmount = BigDecimal.ZERO;
                        //本次取数单笔底稿总金额
                        BigDecimal sumOriginAmount = BigDecimal.ZERO;
                        //取数配置
                        DynamicObject accessConfigObject = null;
                        // The config object comes from the first detail that has one, so every
                        // detail in a list is assumed to belong to the same rule.
                        for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {
                            if (ObjectUtils.isEmpty(accessConfigObject))
                                accessConfigObject = accessDetailDto.getAccessConfigObject();
                            RuleFetchDetailDto fetchDetailDto = new RuleFetchDetailDto(accessDetailDto.getSkssqq(),
                                    accessDetailDto.getSkssqz(),
                                    accessDetailDto.getBizName(),
                                    accessDetailDto.getDataSource(),
                                    accessDetailDto.getAmountField(),
                                    accessDetailDto.getBaseDataType(),
                                    accessDetailDto.getFetchType(),
                                    accessDetailDto.getFetchDirection(),
                                    accessDetailDto.getFetchAmount(),
                                    accessDetailDto.getOriginAmount(),
                                    accessDetailDto.getAbsolute(),
                                    accessDetailDto.getFilterCondition());
                            // Each detail's displayed start date is reset. The special project
                            // starts on the first day of the month holding the period end; all
                            // others start on the first day of the year of originalSkssqq.
                            if (ObjectUtils.isNotEmpty(accessConfigObject)
                                    && ObjectUtils.isNotEmpty(accessConfigObject.getString("accessproject.id"))
                                    && ItpFetchDataBussiness.FETCH_XXYHQY_ID.equals(accessConfigObject.getString("accessproject.id"))) {
                                Date skssqz = engineParamDto.getSkssqz();
                                fetchDetailDto.setSkssqq(DateUtils.getFirstDateOfMonth(skssqz));
                            } else {
                                fetchDetailDto.setSkssqq(DateUtils.getFirstDateOfYear(originalSkssqq));
                            }
                            //设置取数条件
                            fetchDetailDto.setConditionJson(accessDetailDto.getConditionJson());
                            ruleFetchDetailDtoList.add(fetchDetailDto);
                            sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                            sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                        }
                        // With an empty detail list no config is found, so the ids and names fall
                        // back to empty text and both sums stay zero.
                        String ruleId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("id") : "";
                        String ruleName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("name") : "";
                        String projectName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectName) : "";
                        String projectId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectId) : "";
                        // Only the card amount and the special project's totals are converted to
                        // ten-thousand units. For example, 123456.78 becomes 12.35 after dividing
                        // by 10000 and rounding half up.
                        BigDecimal tempsumFetchAmount = sumFetchAmount;
                        //该取数项目的取数金额转换为万元
                        if (ItpFetchDataBussiness.FETCH_XXYHQY_ID.equals(projectId)) tempsumFetchAmount = tempsumFetchAmount.divide(new BigDecimal("10000")).setScale(2, BigDecimal.ROUND_HALF_UP);
                        RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId, ruleName, orgId, tempsumFetchAmount);

                        cardDto.setTotalAmount(cardDto.getAmount());
                        cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
                        //同一取数项目可能对应多个取数规则，所以需要判断是否已存在
                        if (ObjectUtils.isNotEmpty(cellSummaryDtoMap.get(projectId))) {
                            RuleFetchCellSummaryDto cellSummaryDto = cellSummaryDtoMap.get(projectId);
                            cellSummaryDto.getRuleFetchCardList().add(cardDto);
                            if(ItpFetchDataBussiness.FETCH_XXYHQY_ID.equals(projectId)){
                                cellSummaryDto.setAmount(cellSummaryDto.getAmount().add(tempsumFetchAmount));
                                cellSummaryDto.setOriginAmount(cellSummaryDto.getOriginAmount().add(sumOriginAmount.divide(new BigDecimal("10000")).setScale(2, BigDecimal.ROUND_HALF_UP)));
                            }else {
                                cellSummaryDto.setAmount(cellSummaryDto.getAmount().add(sumFetchAmount));
                                cellSummaryDto.setOriginAmount(cellSummaryDto.getOriginAmount().add(sumOriginAmount));
                            }
                            // The last amount tracks the running total after each merge, so it
                            // always equals the accumulated amount.
                            cellSummaryDto.setLastAmount(cellSummaryDto.getAmount());


                            //多个规则对应同一取数项目时，把规则ID拼起来
                            cellSummaryDto.setRuleId(cellSummaryDto.getRuleId() + "#" + ruleId);
                            List<RuleFetchCellSummaryDto> cellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
                            // Guards against listing the same summary object twice in the main
                            // DTO.
                            if (!cellSummaryList.contains(cellSummaryDto)) {
                                ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                            }
                        } else {
                            // First rule for this project. The summary is created from the raw
                            // sums; for the special project it is rebuilt from the scaled sums so
                            // that the amount, origin amount and last amount all use ten-thousand
                            // units. The summary is then registered in cellSummaryDtoMap for later
                            // merges.
                            List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();
                            ruleFetchCardList.add(cardDto);
                            RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(accessConfigEntityName, ruleId,
                                    projectId, rowColumnAccessProjectMap.get(projectId),
                                    sumFetchAmount, sumOriginAmount);
                            cellSummaryDto.setLastAmount(cellSummaryDto.getAmount());
                            if(ItpFetchDataBussiness.FETCH_XXYHQY_ID.equals(projectId)){
                                cellSummaryDto = new RuleFetchCellSummaryDto(accessConfigEntityName, ruleId,
                                        projectId, rowColumnAccessProjectMap.get(projectId),
                                        sumFetchAmount.divide(new BigDecimal("10000")).setScale(2, BigDecimal.ROUND_HALF_UP),
                                        sumOriginAmount.divide(new BigDecimal("10000")).setScale(2, BigDecimal.ROUND_HALF_UP));
                                cellSummaryDto.setLastAmount(cellSummaryDto.getAmount());
                            }

                            cellSummaryDto.getRuleFetchCardList().addAll(ruleFetchCardList);
                            ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                            cellSummaryDtoMap.put(projectId, cellSummaryDto);
                        }
                    });
                }

            });


        });
        return ruleFetchMainDto;
    }

    /**
     * Overrides the base save step with an empty body, so this engine returns the assembled main
     * DTO without saving or deleting draft data here.
     */
    @Override
    protected void saveOrDelDraftData(RuleFetchMainDto fetchSummaryDtoList) {
        return;
    }

    /**
     * Lets the base class build the detail rows, then replaces each row's condition JSON with the
     * template-scoped version from buildFilter, using the request's template id and period end.
     */
    @Override
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto, DynamicObject accessConfig) {
        Map<String, List<RuleAccessDetailDto>> map = super.handleBuildRuleAccessDetailDto(orgId, engineParamDto, accessConfig);
        for (Map.Entry<String, List<RuleAccessDetailDto>> entry : map.entrySet()) {
            List<RuleAccessDetailDto> list = entry.getValue();

            for (RuleAccessDetailDto dto : list) {
                dto.setConditionJson(buildFilter(dto.getAdvancedConfJson(), dto.getConditionJson(), dto.getBaseDataType(), engineParamDto.getTemplateId(), engineParamDto.getSkssqz()));

            }
        }
        return map;
    }

    /**
     * Merges the base report-item mapping with the ITP one. The ITP map is added second, so it
     * overrides the base on a shared project id.
     */
    @Override
    protected Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto engineParamDto, Set<String> accessProjectIdList) {
        Map<String, String> reportItemAccessProjectMap = new HashMap<>(16);
        reportItemAccessProjectMap.putAll(super.getReportItemAccessProjectMap(engineParamDto, accessProjectIdList));
        //汇算清缴的取数项目
        reportItemAccessProjectMap.putAll(ItpFetchDataBussiness.getReportItemAccessProjectMap(engineParamDto, accessProjectIdList));
        return reportItemAccessProjectMap;
    }

    /**
     * Adds template filters to a serialized FilterCondition. Empty JSON is returned as is. The
     * filters are added only when baseDataType equals "tpo_col_member", ignoring case; any other
     * type gets the original string back unchanged. For that type, two AND equality rows are
     * appended, one on templateid.number and one on templatetype.number, and the condition is
     * serialized again.
     */
    public String buildFilter(String advancedConfJson, String conditionjson, String baseDataType, Long templateId, Date endDate) {
        if (StringUtil.isEmpty(conditionjson))
            return conditionjson;
        Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils
                .fromJsonString(conditionjson, Map.class);
        // The serializer must know both FilterCondition and SimpleFilterRow metadata to rebuild
        // the nested filter rows from the map.
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);

        if (StringUtil.equalsIgnoreCase(baseDataType, "tpo_col_member")) {
            // 追加模板编码及模板类型过滤条件
            Long template_Id = 0L;
            String template_Number = "";
            String template_type = "";
            // For "snzhqs", the template depends on the period end. An end on or after the fixed
            // cutoff date selects the JT template; a null or earlier end selects JT-H. A request
            // template id of SDSJT_BD_ID or SDSJT_BD_H_ID then overrides that choice with the
            // matching BD template and type "sdsjt_bd".
            if ("snzhqs".equals(advancedConfJson)) {
                if (endDate != null && !endDate.before(DateUtils.stringToDate2("2026-01-01"))) {
                    template_Id = DraftConstant.SDSJT_JT_ID;
                    template_Number = "INCOME-TAX-ADJ-JT";
                } else {
                    template_Id = DraftConstant.SDSJT_JT_H_ID;
                    template_Number = "INCOME-TAX-ADJ-JT-H";
                }

                template_type = "sdsjt_jt";
                if (DraftConstant.SDSJT_BD_ID.equals(templateId)) {
                    template_Id = DraftConstant.SDSJT_BD_ID;
                    template_type = "sdsjt_bd";
                    template_Number = "INCOME-TAX-ADJ-BD";
                } else if (DraftConstant.SDSJT_BD_H_ID.equals(templateId)) {
                    template_Id = DraftConstant.SDSJT_BD_H_ID;
                    template_type = "sdsjt_bd";
                    template_Number = "INCOME-TAX-ADJ-BD-H";
                }
            } else {
                template_Id = DraftConstant.JTYSBBD_JT_ID;
                template_Number = "PRO-DECLARE-THAN-JT";
                template_type = "jtysbbd_jt";
                if (DraftConstant.SDSJT_BD_ID.equals(templateId)) {
                    template_Id = DraftConstant.JTYSBBD_BD_ID;
                    template_type = "jtysbbd_bd";
                    template_Number = "PRO-DECLARE-THAN-BD";
                }
            }
            List<SimpleFilterRow> filterList = new ArrayList<>();
            FilterValue templateIdFilterValue = new FilterValue();
            templateIdFilterValue.setId(template_Id.toString());
            templateIdFilterValue.setValue(template_Number);
            // The template row matches on the template number and carries the template id as the
            // value's id. The type row uses the type code for both the id and the value.
            filterList.add(new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), "templateid.number", "", String.valueOf(LogicOperate.AND.getValue()), Collections.singletonList(templateIdFilterValue)));
            FilterValue templateTypeFilterValue = new FilterValue();
            templateTypeFilterValue.setValue(template_type);
            templateTypeFilterValue.setId(template_type);
            filterList.add(new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), "templatetype.number", "", String.valueOf(LogicOperate.AND.getValue()), Collections.singletonList(templateTypeFilterValue)));

            // The new rows are appended after the existing rows, so the conditions already in the
            // rule stay in place and are combined with the template rows by AND.
            filterCondition.getFilterRow().addAll(filterList);

            Map<String, Object> lastConditionMap = ser.serializeToMap(filterCondition, null);
            conditionjson = SerializationUtils.toJsonString(lastConditionMap);
        }


        return conditionjson;
    }
}
