// Stand-in for the tax base module's rule engine, written from this project's calls. A run matches
// the access configs of each org the subclass lists, turns each config's detail rows into details,
// fetches each detail's amount, and hands the amounts to the subclass to build the fetch result.
// A detail's amount is the sum of its amount field (the tctb_datasource_entry row its "amountfield"
// names: entity "fieldsubname", field "fieldname") over that entity's rows of the org whose "period"
// lies in the detail's window and that meet its condition JSON; "absolute" "1" takes the absolute
// value, data type "jsflqs" takes the amount net of its VAT rate (percent) and "cysldsqs" the VAT
// at that rate, and direction "-1" negates it.
package kd.taxc.bdtaxr.business.rule.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import standin.Values;

public abstract class AbstractRuleEngineService {

    protected static final String entryentity = "entryentity";
    protected static final String accessConfig_ProjectId = "accessproject.id";
    protected static final String accessConfig_ProjectName = "accessproject.name";
    protected static final String bizname = "bizname";
    protected static final String amountfield = "amountfield";
    protected static final String datadirection = "datadirection";
    protected static final String absolute = "absolute";
    protected static final String filtercondition = "filtercondition";
    protected static final String datatype = "datatype";
    protected static final String ftable = "table";
    protected static final String advancedconf = "advancedconf";
    protected static final String conditionjson = "conditionjson";
    protected static final String advancedconfjson = "advancedconfjson";
    protected static final String vatrate = "vatrate";

    protected String accessConfigEntityName;

    protected abstract RuleAccessConfigService registerRuleAccessConfigService();

    protected abstract RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto,
                                                                   List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult);

    protected abstract void saveOrDelDraftData(RuleFetchMainDto fetchSummaryDtoList);

    public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
        RuleFetchMainDto main = handleBuildRuleFetchMainDto(engineParamDto, getAllOrgAccessAmount(engineParamDto, getAllOrgMatchAccessConfigMap(engineParamDto)));
        saveOrDelDraftData(main);
        return main;
    }

    /** The orgs whose amounts make up the request org's: the request org alone. */
    protected List<RuleEngineParamDto> handleSummaryTaxOrgList(RuleEngineParamDto engineParamDto) {
        return new ArrayList<>(Collections.singletonList(engineParamDto));
    }

    /** Each listed org's matching access configs; an org with none is left out. */
    public Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>();
        RuleAccessConfigService service = registerRuleAccessConfigService();
        for (RuleEngineParamDto org : handleSummaryTaxOrgList(engineParamDto)) {
            List<DynamicObject> configs = service.queryMatchAccessConfig(org.getTaxOrgId(), org.getAccessWhereFilter(), org.getSharingPlanWhereFilter());
            if (!configs.isEmpty()) {
                map.put(org.getTaxOrgId(), configs);
            }
        }
        return map;
    }

    /** Per org, per config, its details by entry name, each with its amounts fetched. */
    protected List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> getAllOrgAccessAmount(RuleEngineParamDto engineParamDto,
                                                                                               Map<Long, List<DynamicObject>> orgAccessConfigs) {
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> result = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> org : orgAccessConfigs.entrySet()) {
            List<Map<String, List<RuleAccessDetailDto>>> configs = new ArrayList<>();
            for (DynamicObject config : org.getValue()) {
                Map<String, List<RuleAccessDetailDto>> details = handleBuildRuleAccessDetailDto(org.getKey(), engineParamDto, config);
                details.values().forEach(list -> list.forEach(detail -> fetch(engineParamDto, detail)));
                configs.add(details);
            }
            result.add(Collections.singletonMap(org.getKey(), configs));
        }
        return result;
    }

    /** A detail per row of each of the config's detail entries ("entryentity", "entryentity1", ...) that has rows. */
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto, DynamicObject accessConfig) {
        Map<String, List<RuleAccessDetailDto>> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : accessConfig.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!(property instanceof EntryProp) || !name.startsWith(entryentity) || accessConfig.getDynamicObjectCollection(name).isEmpty()) {
                continue;
            }
            String suffix = name.substring(entryentity.length());
            List<RuleAccessDetailDto> details = new ArrayList<>();
            for (DynamicObject row : accessConfig.getDynamicObjectCollection(name)) {
                DynamicObject field = BusinessDataServiceHelper.loadSingle(row.getLong(amountfield + suffix), "tctb_datasource_entry");
                String baseDataType = row.getString("basedatatype" + suffix);
                details.add(new RuleAccessDetailDto(accessConfig, orgId, engineParamDto.getSkssqq(), engineParamDto.getSkssqz(),
                        row.getString(bizname + suffix), row.getLong(ftable + suffix), row.getLong(amountfield + suffix),
                        row.getString(datadirection + suffix), row.getString(absolute + suffix), row.getString(filtercondition + suffix),
                        row.getString(datatype + suffix), row.getString(advancedconf + suffix), row.getString(conditionjson + suffix),
                        row.getString(advancedconfjson + suffix), field == null ? null : field.getString("fieldsubname"),
                        field == null ? null : field.getString("fieldname"), row.getBigDecimal(vatrate + suffix),
                        Values.isEmpty(baseDataType) ? "tctb_datasource_entry" : baseDataType));
            }
            map.put(name, details);
        }
        return map;
    }

    /** The date window of a detail whose data source is a custom one: the request's period. */
    protected Date[] timeConversionBeforeCustomSourceQuery(RuleEngineParamDto engineParamDto, RuleAccessDetailDto detailRowDto) {
        return new Date[]{engineParamDto.getSkssqq(), engineParamDto.getSkssqz()};
    }

    /** Project id to report cell, for the request's template (tpo_template_rule_fetch rows whose rule is named by the project id). */
    protected Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto engineParamDto, Set<String> accessProjectIdList) {
        Map<String, String> map = new HashMap<>();
        for (DynamicObject cell : QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem,formula.name",
                new QFilter[]{new QFilter("template", "=", engineParamDto.getTemplateId())})) {
            if (accessProjectIdList.contains(cell.getString("formula.name"))) {
                map.put(cell.getString("formula.name"), cell.getString("reportitem"));
            }
        }
        return map;
    }

    private void fetch(RuleEngineParamDto engineParamDto, RuleAccessDetailDto detail) {
        String entity = detail.getAmountFieldEntity();
        String field = detail.getAmountFieldNum();
        BigDecimal sum = BigDecimal.ZERO;
        if (!Values.isEmpty(entity) && !Values.isEmpty(field)) {
            Date[] window = QueryServiceHelper.exists("tctb_custom_datasource", detail.getDataSource())
                    ? timeConversionBeforeCustomSourceQuery(engineParamDto, detail) : new Date[]{detail.getSkssqq(), detail.getSkssqz()};
            QFilter filter = new QFilter("org", "=", detail.getOrgId()).and("period", ">=", window[0]).and("period", "<=", window[1]);
            for (DynamicObject row : QueryServiceHelper.query(entity, field, new QFilter[]{filter, FilterBuilderUtils.buildFilter(detail.getConditionJson(), entity)})) {
                sum = sum.add(row.getBigDecimal(field));
            }
        }
        BigDecimal amount = Values.toBool(detail.getAbsolute()) ? sum.abs() : sum;
        BigDecimal rate = detail.getVatRate() == null ? BigDecimal.ZERO : detail.getVatRate().movePointLeft(2);
        if (DataType.JSFLQS.getCode().equals(detail.getFetchType())) {
            amount = amount.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        } else if (DataType.CYSLDSQS.getCode().equals(detail.getFetchType())) {
            amount = amount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        }
        detail.setOriginAmount(sum);
        detail.setFetchAmount("-1".equals(detail.getFetchDirection()) ? amount.negate() : amount);
    }
}
