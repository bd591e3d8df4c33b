/*
 * Adapts the shared rule engine to group-level draft fetching by overriding its hooks. One request
 * is first expanded into the requesting org plus the member orgs of matching org groups. Each
 * access config's entry rows then become detail DTOs whose condition JSON may be extended with
 * template filters. Finally the per-org results are folded into cards and cell summaries, merged
 * per project and entry. The entity name set in the constructor is shared by the metadata lookups
 * and the summaries built later.
 */
package kd.taxc.itp.business.jtysbthanrule;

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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.fetchdata.ItpJtThanFetchDataBussiness;
import kd.taxc.itp.business.taxorg.ItpTaxcOrgGroupCommonBusiness;
import kd.taxc.itp.common.constant.DraftConstant;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Supplies the entity name, the access-config service and the org, detail and summary building
 * steps that the inherited engine calls.
 */
public class ItpJtThanDraftEngineServiceImpl extends AbstractRuleEngineService {

    private static Log logger = LogFactory.getLog(ItpJtThanDraftEngineServiceImpl.class);

    public ItpJtThanDraftEngineServiceImpl() {
        // The inherited engine field that both handleBuildRuleAccessDetailDto (metadata lookups)
        // and handleBuildRuleFetchMainDto (summary DTOs) read. It must be set before any hook
        // runs.
        accessConfigEntityName = "itp_jtthan_accessconfig";
    }

    /**
     * Holder class: the JVM creates the service only when this nested class is first used, and
     * class initialisation makes that creation happen once even under concurrent calls.
     */
    private static class RuleAccessConfigServiceInner {

        private static final RuleAccessConfigService ruleFetchBusiness = new ItpJtThanAccessConfigServiceImpl();
    }

    /**
     * Every caller gets the same ItpJtThanAccessConfigServiceImpl instance from the holder.
     */
    public static RuleAccessConfigService getRuleFetchBusiness() {
        return ItpJtThanDraftEngineServiceImpl.RuleAccessConfigServiceInner.ruleFetchBusiness;
    }

    /**
     * The hook the engine uses to obtain its access-config service. It returns the shared holder
     * instance, not a new object per engine.
     */
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        return getRuleFetchBusiness();
    }

    /**
     * 处理汇总纳税人列表
     * @param ruleEngineParamDto
     * @return
     */
    protected List<RuleEngineParamDto> handleSummaryTaxOrgList(RuleEngineParamDto ruleEngineParamDto) {
        // The list always starts with the caller's own request, so the original org is processed
        // even when no group matches.
        List<RuleEngineParamDto> allSummaryTaxOrglist = new ArrayList<>();
        allSummaryTaxOrglist.add(ruleEngineParamDto);
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", ruleEngineParamDto.getTaxOrgId());
        QFilter declarationFilter = new QFilter("orgrow.declaration", "=", "2");
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        Date skssqq = ruleEngineParamDto.getSkssqq();
        Date skssqz = ruleEngineParamDto.getSkssqz();
        QFilter statusFilter = new QFilter("status", "=", "2");

        // Loads org-group rows for the requesting org using the literal declaration, tax type and
        // status values passed here. Each returned row carries its group's effect and invalid
        // dates.
        DynamicObjectCollection collection = ItpTaxcOrgGroupCommonBusiness.queryOrgGroupByDeclaration(ruleEngineParamDto.getTaxOrgId(), "2", "qysds","2");
        // Keeps only groups whose effectdate–invaliddate range overlaps the skssqq–skssqz period
        // and collects their distinct ids. For example, a group valid January to June is kept for
        // a March period and dropped for a September one.
        List<Long> idList = collection.stream().filter(o -> (DateUtils.getIntersectionDate(o.getDate("effectdate"), o.getDate("invaliddate"), skssqq, skssqz) != null)).map(s -> (s.getLong("id"))).distinct().collect(Collectors.toList());
        // With no overlapping group the method returns just the original request.
        if (ObjectUtils.isNotEmpty(idList)) {
            QFilter idFilter = new QFilter("id", "in", idList);
            // Fetches the rows of the kept groups that carry declaration "3" and reads each row's
            // orgrow.orgid.
            List<DynamicObject> dynamicObjects = ItpTaxcOrgGroupCommonBusiness.queryOrgGroupByIdsAndDeclaration(idList, "3");
            List<Long> orgids = dynamicObjects.stream().map(o -> o.getLong("orgrow.orgid")).collect(Collectors.toList());
            for (Long orgid : orgids) {
                // Each member org gets its own request that copies every field of the original
                // except the org id. Members are added in query order, one entry per returned row.
                allSummaryTaxOrglist.add(new RuleEngineParamDto(orgid, ruleEngineParamDto.getSkssqq(), ruleEngineParamDto.getSkssqz(),ruleEngineParamDto.getTemplateId(), ruleEngineParamDto.getAccessWhereFilter(), ruleEngineParamDto.getSharingPlanWhereFilter(),ruleEngineParamDto.getExtendParams(),ruleEngineParamDto.getDraftPurpose()));
            }
        }
        return allSummaryTaxOrglist;
    }

    protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto, List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {
        // The start date is taken from extendParams under "originalSkssqq", not from getSkssqq. If
        // the key is absent it is null, and the main DTO and every detail receive null as their
        // start.
        Date originalSkssqq = (Date) engineParamDto.getExtendParams().get("originalSkssqq");
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), originalSkssqq, engineParamDto.getSkssqz(), engineParamDto.getTemplateId(), engineParamDto.getDraftPurpose());
        // 获取所有参数规则的不重复ID
        Set<String> accessProjectIdList = new HashSet<>();
        // Walks all orgs, rule rows, entries and details so the project-id mapping below can be
        // loaded in one call rather than once per cell.
        allOrgAccessResult.stream().forEach(orgMap -> orgMap.entrySet().stream().forEach(orgEntry -> orgEntry.getValue().stream().forEach(ruleRow -> ruleRow.entrySet().stream().forEach(accessDetailList -> accessDetailList.getValue().forEach(detailDto -> accessProjectIdList.add(detailDto.getAccessConfigObject().getString(accessConfig_ProjectId)))))));
        // 重载方法 上面的accessProjectIdList数据与下面的数据作映射
        Map<String, String> rowColumnAccessProjectMap = getReportItemAccessProjectMap(engineParamDto, accessProjectIdList);
        // Merge index keyed by projectId + entry name with no separator. It spans all orgs, so the
        // same project and entry from different orgs or rules collapse into one cell.
        Map<String, RuleFetchCellSummaryDto> cellSummaryDtoMap = new HashMap<>();
        allOrgAccessResult.stream().forEach(orgMap -> orgMap.entrySet().stream().forEach(orgEntry -> {
            // 组织ID
            Long orgId = orgEntry.getKey();
            // 当前组织的全部参数规则(按布局规则每项都可以有多行规则时会返回一个集合)
            List<Map<String, List<RuleAccessDetailDto>>> singleOrgAllAccessResultList = orgEntry.getValue();
            // 当前组织返回的某条参数规则的完整数据集
            for (Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap : singleOrgAllAccessResultList) {
                // 按需返回布局项单元格
                singleAccessConfigResultMap.entrySet().stream().filter(entry -> entry.getKey().startsWith(entryentity)).forEach(entry -> {
                    // 抽数结果明细汇总列表
                    List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();
                    // 抽数结果明细卡片列表
                    List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>(accessDetailDtoList.size());
                    // 当前卡片总金额
                    BigDecimal sumFetchAmount = BigDecimal.ZERO;
                    // 当前卡片原始金额
                    BigDecimal sumOriginAmount = BigDecimal.ZERO;
                    // Stays null when the detail list is empty, which leads to the empty-string
                    // fallbacks below.
                    DynamicObject accessConfigObject = null;
                    // 取第一个非空的参数规则对象
                    for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {
                        if (ObjectUtils.isEmpty(accessConfigObject)) {
                            accessConfigObject = accessDetailDto.getAccessConfigObject();
                        }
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
                        // Overrides the detail's own start date with the original one, so cards
                        // show the full requested period.
                        fetchDetailDto.setSkssqq(originalSkssqq);
                        fetchDetailDto.setConditionJson(accessDetailDto.getConditionJson());
                        ruleFetchDetailDtoList.add(fetchDetailDto);
                        // Amounts are summed with BigDecimal.add, so every detail must carry
                        // non-null fetch and origin amounts.
                        sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                        sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                    }
                    // With no config object, id, name and project fields fall back to "". An empty
                    // detail list therefore yields a zero-amount card whose cell key is just the
                    // entry name.
                    String ruleId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("id") : "";
                    String ruleName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString("name") : "";
                    String projectName = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectName) : "";
                    String projectId = ObjectUtils.isNotEmpty(accessConfigObject) ? accessConfigObject.getString(accessConfig_ProjectId) : "";
                    // One card per org, rule row and entry. Its total starts equal to the summed
                    // fetch amount of its details.
                    RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId, ruleName, orgId, sumFetchAmount);
                    cardDto.setTotalAmount(cardDto.getAmount());
                    cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
                    // A cell already exists for this project and entry, so the card and both
                    // amounts are added to it rather than creating a second cell.
                    if (ObjectUtils.isNotEmpty(cellSummaryDtoMap.get(projectId + entry.getKey()))) {
                        RuleFetchCellSummaryDto cellSummaryDto = cellSummaryDtoMap.get(projectId + entry.getKey());
                        cellSummaryDto.getRuleFetchCardList().add(cardDto);
                        cellSummaryDto.setAmount(cellSummaryDto.getAmount().add(sumFetchAmount));
                        cellSummaryDto.setOriginAmount(cellSummaryDto.getOriginAmount().add(sumOriginAmount));
                        // lastAmount is reset to the running sum each time a card is merged. After
                        // the loop it equals the cell's total amount.
                        cellSummaryDto.setLastAmount(cellSummaryDto.getAmount());
                        // 将布局项单元格重复的规则以#号作为分隔符追加在规则ID字段上
                        cellSummaryDto.setRuleId(cellSummaryDto.getRuleId() + "#" + ruleId);
                        List<RuleFetchCellSummaryDto> cellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
                        // The cell was already added when it was created. The check keeps the
                        // summary list from holding it twice.
                        if (!cellSummaryList.contains(cellSummaryDto)) {
                            ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                        }
                    } else {
                        List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();
                        ruleFetchCardList.add(cardDto);
                        // A new cell takes its report-item value from the underscore-keyed map. It
                        // is null when neither mapping source knows this project and entry pair.
                        RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(accessConfigEntityName, ruleId, projectId, rowColumnAccessProjectMap.get(projectId + "_" + entry.getKey()), sumFetchAmount, sumOriginAmount, entry.getKey());
                        cellSummaryDto.getRuleFetchCardList().addAll(ruleFetchCardList);
                        cellSummaryDto.setLastAmount(cellSummaryDto.getAmount());
                        ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
                        // Registering the cell here is what lets later orgs and rules with the
                        // same key merge into it.
                        cellSummaryDtoMap.put(projectId + entry.getKey(), cellSummaryDto);
                    }
                });
            }
        }));

        return ruleFetchMainDto;
    }

    @Override
    protected Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto engineParamDto, Set<String> accessProjectIdList) {
        Map<String, String> reportItemAccessProjectMap = new HashMap<>(16);
        // Base mappings are copied first. Any key also returned by ItpJtThanFetchDataBussiness is
        // overwritten by that value, because putAll replaces existing keys.
        reportItemAccessProjectMap.putAll(super.getReportItemAccessProjectMap(engineParamDto, accessProjectIdList));
        reportItemAccessProjectMap.putAll(ItpJtThanFetchDataBussiness.getReportItemAccessProjectMap(engineParamDto, accessProjectIdList));
        return reportItemAccessProjectMap;
    }

    protected void saveOrDelDraftData(RuleFetchMainDto fetchSummaryDtoList) {

    }

    @Override
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto, DynamicObject accessConfig) {
        // Result keyed by entry property name, one list of detail DTOs per entry.
        // handleBuildRuleFetchMainDto later keeps only keys with the entry-entity prefix.
        Map<String, List<RuleAccessDetailDto>> map = new HashMap<>(1);
        Date skssqq = engineParamDto.getSkssqq();
        Date skssqz = engineParamDto.getSkssqz();
        DataEntityPropertyCollection properties = accessConfig.getDataEntityType().getProperties();
        properties.stream().forEach(property -> {
            // Every entry property of the config is treated as a rule entry. Its name must start
            // with the entry-entity prefix, since the prefix length is cut off to get the suffix.
            if (property instanceof EntryProp) {
                String name = property.getName();
                // 取分录名称的后缀索引
                String suffix = name.substring(entryentity.length());
                DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(name);
                List<RuleAccessDetailDto> detailDtoList = new ArrayList<>(8);
                // 判断是否存在税率列
                IDataEntityProperty vatRateProperty = MetadataServiceHelper.getDataEntityType(accessConfigEntityName).findProperty(vatrate + suffix);
                // Whether the entry has a base data type column decides which of the three
                // amount-field resolutions below is used.
                IDataEntityProperty baseDataTypeProperty = MetadataServiceHelper.getDataEntityType(accessConfigEntityName).findProperty("basedatatype" + suffix);
                Boolean isContainBasedatatype = false;
                if (null != baseDataTypeProperty) {
                    isContainBasedatatype = true;
                }
                for (DynamicObject row : collection) {
                    String bizName = row.getString(bizname + suffix);
                    String amountFieldEntity = "";
                    //金额字段 num
                    String amountFieldNum = "";
                    String baseDataTypeName = "tctb_datasource_entry";
                    if (isContainBasedatatype) {
                        // When the row points at tctb_datasource_entry, that record is loaded by
                        // the referenced id, and its fieldsubname and fieldname give the entity
                        // and field.
                        if (StringUtil.equalsIgnoreCase(row.getString("basedatatype" + suffix), "tctb_datasource_entry")) {
                            DynamicObject amountObject = BusinessDataServiceHelper.loadSingleFromCache(row.getDynamicObject(amountfield + suffix).get("id"), "tctb_datasource_entry", "fieldsubname,fieldname");
                            amountFieldEntity = amountObject.getString("fieldsubname");
                            amountFieldNum = amountObject.getString("fieldname");
                        } else {
                            // For any other base data type, the type name itself is the entity,
                            // the referenced object's id is the field, and the type replaces the
                            // default data type name.
                            amountFieldEntity = row.getString("basedatatype" + suffix);
                            amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("id");
                            baseDataTypeName = row.getString("basedatatype" + suffix);
                        }
                    } else {
                        // Without a base data type column the amount-field reference already
                        // exposes fieldsubname and fieldname, and the data type name keeps its
                        // default.
                        amountFieldEntity = row.getDynamicObject(amountfield + suffix).getString("fieldsubname");
                        amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("fieldname");
                    }
                    Long amountFieldId = row.getDynamicObject(amountfield + suffix).getLong("id");
                    String dataDirection = row.getString(datadirection + suffix);
                    String absoluteB = row.getString(absolute + suffix);
                    String filterCondition = row.getString(filtercondition + suffix);
                    String dataType = row.getString(datatype + suffix);
                    // The data source id comes from the referenced ftable object of the same row.
                    Long dataSourceId = row.getDynamicObject(ftable + suffix).getLong("id");

                    String advancedConf = row.getString(advancedconf + suffix);
                    String conditionJsonS = row.getString(conditionjson + suffix);
                    String advancedConfJson = row.getString(advancedconfjson + suffix);
                    BigDecimal vatRate = null != vatRateProperty ? row.getBigDecimal(vatrate + suffix) : null;
                    RuleAccessDetailDto detailDto = new RuleAccessDetailDto(accessConfig, orgId, skssqq, skssqz, bizName,
                            dataSourceId, amountFieldId, dataDirection, absoluteB, filterCondition,
                            dataType,
                            advancedConf,
                            conditionJsonS,
                            advancedConfJson,
                            amountFieldEntity,
                            amountFieldNum,
                            vatRate,
                            baseDataTypeName);
                    detailDtoList.add(detailDto);
                }
                // Written even when the entry has no rows, so an empty list still appears under
                // its name.
                map.put(name, detailDtoList);
            }
        });
        // A second pass over all entries. Every detail's condition JSON is replaced by the output
        // of buildFilter, using the request's template id.
        for (Map.Entry<String, List<RuleAccessDetailDto>> entry : map.entrySet()) {
            List<RuleAccessDetailDto> list = entry.getValue();
            for (RuleAccessDetailDto dto : list) {
                String baseDataType = dto.getBaseDataType();
                dto.setConditionJson(buildFilter(dto.getConditionJson(), baseDataType, engineParamDto.getTemplateId()));
            }
        }
        return map;
    }

    /**
     * Returns the condition JSON unchanged unless baseDataType is tpo_col_member
     * (case-insensitive). In that case it appends two AND/EQUAL rows for template number and
     * template type and reserialises the result.
     */
    public String buildFilter(String conditionjson, String baseDataType, Long templateId) {
        // Null or empty input is returned as given, with no parsing attempted.
        if (StringUtil.isEmpty(conditionjson)) {
            return conditionjson;
        }
        Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(conditionjson, Map.class);
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        // The serializer must know both FilterCondition and SimpleFilterRow to rebuild the nested
        // filter rows from the parsed map.
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
        // 本地化 为基表 tpo_col_member：集团取数规则 构建取数规则过滤条件集
        if (StringUtil.equalsIgnoreCase(baseDataType, "tpo_col_member")) {
            Long jtysbbdTemplateId = DraftConstant.JTYSBBD_JT_ID;
            // 应申报集团模板 , 应申报总部模板
            String templateNumber = "PRO-DECLARE-THAN-JT";
            String accountsettype = "jtzt";
            String templatetype = "jtysbbd_jt";
            // Defaults are the JT template id, number and type. Only a templateId equal to
            // SDSJT_BD_ID switches them to the BD set, and a null templateId keeps the JT values.
            if (DraftConstant.SDSJT_BD_ID.equals(templateId)) {
                jtysbbdTemplateId = DraftConstant.JTYSBBD_BD_ID;
                accountsettype = "bdzt";
                templatetype = "jtysbbd_bd";
                templateNumber = "PRO-DECLARE-THAN-BD";
            }
            List<SimpleFilterRow> filterList = new ArrayList<>();
            // 构建过滤的模板行
            FilterValue templateIdFilterValue = new FilterValue();
            // The filter value carries the template id as its id and the template number as its
            // displayed value, matched against templateid.number.
            templateIdFilterValue.setId(jtysbbdTemplateId.toString());
            templateIdFilterValue.setValue(templateNumber);
            filterList.add(new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), "templateid.number", "", "" + LogicOperate.AND.getValue(), Collections.singletonList(templateIdFilterValue)));

            // 构建模版种类
            FilterValue templateTypeFilterValue = new FilterValue();
            templateTypeFilterValue.setValue(templatetype);
            templateTypeFilterValue.setId(templatetype);
            filterList.add(new SimpleFilterRow("", CompareTypeEnum.EQUAL.getId(), "templatetype.number", "", "" + LogicOperate.AND.getValue(), Collections.singletonList(templateTypeFilterValue)));

            // The new rows are appended after any rows already in the condition, so existing
            // criteria are kept.
            filterCondition.getFilterRow().addAll(filterList);
            Map<String, Object> lastConditionMap = ser.serializeToMap(filterCondition, null);
            // Only this branch reserialises. For other base data types the original string is
            // returned, not a rebuilt one.
            conditionjson = SerializationUtils.toJsonString(lastConditionMap);
        }
        return conditionjson;
    }

    @Override
    public Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {
        // No behaviour is added here. Matching of orgs to access configs is left entirely to the
        // inherited engine.
        return super.getAllOrgMatchAccessConfigMap(engineParamDto);
    }
}
