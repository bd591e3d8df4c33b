// Stand-in for the tax base module's rule card, written from this project's calls: what one access
// config fetched for one org, with its details.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCardDto {

    public String title;
    public String ruleId;
    public String ruleName;
    public Long orgId;
    public BigDecimal amount;
    public BigDecimal totalAmount;
    public List<RuleFetchDetailDto> ruleFetchDetailList = new ArrayList<>();

    public RuleFetchCardDto(String title, String ruleId, String ruleName, Long orgId, BigDecimal amount) {
        this.title = title;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.orgId = orgId;
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public List<RuleFetchDetailDto> getRuleFetchDetailList() {
        return ruleFetchDetailList;
    }
}
