/*
 * Maps each quarter to the total-assets cell of the small low-profit enterprise table, and picks
 * the cells to lock for a given declaration quarter.
 */
package kd.taxc.itp.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 小型微利企业优惠表按季度锁定的单元格：各季度末资产总额
 */
public enum ItpJtDeclareReportLockEnum {
    FIRST(1, "xwqyyh_zcze#xwqyyh_first_end"),
    SECOND(2, "xwqyyh_zcze#xwqyyh_second_end"),
    THIRD(3, "xwqyyh_zcze#xwqyyh_third_end"),
    FOUR(4, "xwqyyh_zcze#xwqyyh_four_end");

    private final int quarter;
    private final String cellKey;

    ItpJtDeclareReportLockEnum(int quarter, String cellKey) {
        this.quarter = quarter;
        this.cellKey = cellKey;
    }

    /**
     * 本季度之后各季度的单元格锁定；年度申报(0)不锁定，季初(5)及无季度(-1)全部锁定
     * @param quarter 季度
     * @return 锁定的单元格
     */
    public static List<String> getXwqyyhLockCellList(String quarter) {
        List<String> lockCellList = new ArrayList<>(4);
        int current = Integer.parseInt(quarter);
        for (ItpJtDeclareReportLockEnum cell : values()) {
            // Quarter 2 locks THIRD and FOUR, and 0 locks nothing. 5 or -1 fall outside 1..4 and
            // lock all four cells. A non-numeric string makes parseInt throw.
            if (current != 0 && (current < 1 || current > 4 || cell.quarter > current)) {
                lockCellList.add(cell.cellKey);
            }
        }
        return lockCellList;
    }
}
