/*
 * Compares a cell value with a threshold; each constant overrides checkCondition with its own
 * test.
 */
package kd.taxc.itp.common.enums;

import java.math.BigDecimal;

/**
 * 单元格取值的比较条件
 */
public enum CellValueCalConditionEnum {
    GREATER_THAN_OR_EQUALS {
        @Override
        public boolean checkCondition(BigDecimal left, BigDecimal right) {
            // compareTo ignores scale, so 1.0 and 1.00 count as equal here.
            return left.compareTo(right) >= 0;
        }
    },
    LESS_THAN {
        @Override
        public boolean checkCondition(BigDecimal left, BigDecimal right) {
            return left.compareTo(right) < 0;
        }
    };

    public abstract boolean checkCondition(BigDecimal left, BigDecimal right);
}
