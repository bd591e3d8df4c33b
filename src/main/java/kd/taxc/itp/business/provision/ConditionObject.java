/*
 * Carries one filter for the dynamic-row total: the item's value in columnDimension, read from
 * rows dynRowNos of draft draftId, must satisfy condition against compareValue. The constructor
 * sets every field and nothing changes them afterwards; getDynRowNos returns the same list it was
 * given.
 */
package kd.taxc.itp.business.provision;

import java.math.BigDecimal;
import java.util.List;

import kd.taxc.itp.common.enums.CellValueCalConditionEnum;

/**
 * 动态行取数条件：草稿中动态行某列的值与比较值满足条件的取数项目才参与合计
 */
public class ConditionObject {
    private Long draftId;
    /**
     * Applied as condition.checkCondition(cellValue, compareValue), so the cell value is always
     * the left operand and compareValue the right one.
     */
    private CellValueCalConditionEnum condition;
    private BigDecimal compareValue;
    private String columnDimension;
    private List<String> dynRowNos;

    public ConditionObject(Long draftId, CellValueCalConditionEnum condition, BigDecimal compareValue, String columnDimension, List<String> dynRowNos) {
        this.draftId = draftId;
        this.condition = condition;
        this.compareValue = compareValue;
        this.columnDimension = columnDimension;
        this.dynRowNos = dynRowNos;
    }

    public Long getDraftId() {
        return draftId;
    }

    public CellValueCalConditionEnum getCondition() {
        return condition;
    }

    public BigDecimal getCompareValue() {
        return compareValue;
    }

    public String getColumnDimension() {
        return columnDimension;
    }

    public List<String> getDynRowNos() {
        return dynRowNos;
    }
}
