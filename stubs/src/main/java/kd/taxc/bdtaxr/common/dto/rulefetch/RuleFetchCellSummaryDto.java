// Stand-in for the tax base module's fetched cell, written from this project's calls: the amount a
// fetch item (ruleItem) gave for a report cell (reportItem), with the cards it came from.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCellSummaryDto {

    private final String ruleTable;
    private String ruleId;
    private final String ruleItem;
    private String reportItem;
    private BigDecimal amount;
    private BigDecimal originAmount;
    private BigDecimal lastAmount;
    private String dynamicUniqueValue;
    private String fetchEntryentity;
    private final List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();

    public RuleFetchCellSummaryDto(String ruleTable, String ruleId, String ruleItem, String reportItem, BigDecimal amount, BigDecimal originAmount) {
        this.ruleTable = ruleTable;
        this.ruleId = ruleId;
        this.ruleItem = ruleItem;
        this.reportItem = reportItem;
        this.amount = amount;
        this.originAmount = originAmount;
    }

    public RuleFetchCellSummaryDto(String ruleTable, String ruleId, String ruleItem, String reportItem, BigDecimal amount, BigDecimal originAmount,
                                   String fetchEntryentity) {
        this(ruleTable, ruleId, ruleItem, reportItem, amount, originAmount);
        this.fetchEntryentity = fetchEntryentity;
    }

    public String getRuleTable() {
        return ruleTable;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleItem() {
        return ruleItem;
    }

    public String getReportItem() {
        return reportItem;
    }

    public void setReportItem(String reportItem) {
        this.reportItem = reportItem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getOriginAmount() {
        return originAmount;
    }

    public void setOriginAmount(BigDecimal originAmount) {
        this.originAmount = originAmount;
    }

    public BigDecimal getLastAmount() {
        return lastAmount;
    }

    public void setLastAmount(BigDecimal lastAmount) {
        this.lastAmount = lastAmount;
    }

    public String getDynamicUniqueValue() {
        return dynamicUniqueValue;
    }

    public void setDynamicUniqueValue(String dynamicUniqueValue) {
        this.dynamicUniqueValue = dynamicUniqueValue;
    }

    public String getFetchEntryentity() {
        return fetchEntryentity;
    }

    public void setFetchEntryentity(String fetchEntryentity) {
        this.fetchEntryentity = fetchEntryentity;
    }

    public List<RuleFetchCardDto> getRuleFetchCardList() {
        return ruleFetchCardList;
    }
}
