// Stand-in for the tax base module's provision-rule fetched amount, written from this project's
// calls: the amount one rule fetched for one request (id is the request's id).
package kd.taxc.bdtaxr.common.dto;

import java.math.BigDecimal;

public class ProvisionRuleAmountDto {

    private final Long id;
    private final Long ruleId;
    private final BigDecimal fetchAmount;

    public ProvisionRuleAmountDto(Long id, Long ruleId, BigDecimal fetchAmount) {
        this.id = id;
        this.ruleId = ruleId;
        this.fetchAmount = fetchAmount;
    }

    public Long getId() {
        return id;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }
}
