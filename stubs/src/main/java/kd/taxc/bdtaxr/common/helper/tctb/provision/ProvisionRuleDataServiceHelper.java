// Stand-in for the tax base module's provision-rule service, written from this project's calls.
// Provision rules are store rows of "standin_provisionrule": org, taxsystem, taxtype, templatetype
// (text), enable, name, generatecondition, provistonitem (itp_proviston_item) and cellnumber, the
// cell of the draft whose value the rule fetches.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleAmountDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleFetchDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleQueryDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import standin.Values;

public class ProvisionRuleDataServiceHelper {

    private static final String RULE = "standin_provisionrule";

    /** One result per query: the enabled rules of its org, tax system, tax type and template type. */
    public static TaxResult<List<ProvisionRuleResultDto>> getProvisionRules(List<ProvisionRuleQueryDto> queries) {
        List<ProvisionRuleResultDto> results = new ArrayList<>();
        for (ProvisionRuleQueryDto query : queries) {
            List<DynamicObject> rules = Arrays.asList(BusinessDataServiceHelper.load(RULE, "id", new QFilter[]{
                new QFilter("org", "=", query.getOrgId()), new QFilter("taxsystem", "=", query.getTaxationsysId()),
                new QFilter("taxtype", "=", query.getTaxtype()), new QFilter("templatetype", "=", query.getTemplateType()),
                new QFilter("enable", "=", "1")}, "id"));
            results.add(new ProvisionRuleResultDto(query.getOrgId(), query.getTemplateType(), rules,
                    rules.stream().map(r -> r.getLong("id")).collect(Collectors.toList())));
        }
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), null, results);
    }

    /** One amount per request: the value of the rule's cell in the draft the request names (zero when empty). */
    public static TaxResult<List<ProvisionRuleAmountDto>> getProvisionRuleAmount(List<ProvisionRuleFetchDto> requests) {
        List<ProvisionRuleAmountDto> amounts = new ArrayList<>();
        for (ProvisionRuleFetchDto request : requests) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(request.getRuleId(), RULE);
            DynamicObject cell = rule == null ? null : QueryServiceHelper.queryOne("tpo_declare_detail_tsd", "value", new QFilter[]{
                new QFilter("entryid", "=", request.getId()), new QFilter("cellnumber", "=", rule.getString("cellnumber"))});
            amounts.add(new ProvisionRuleAmountDto(request.getId(), request.getRuleId(),
                    cell == null ? java.math.BigDecimal.ZERO : Values.toDecimal(cell.get("value"))));
        }
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), null, amounts);
    }
}
