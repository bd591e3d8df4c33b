/*
 * Looks up the headcount an org registered on the latest date on or before the given date.
 */
package kd.taxc.itp.business.papers;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 底稿的从业人数
 */
public class ItpDraftEmployeeNumbersBussiness {

    private static final String ITP_EMPLOYEENUMBERS = "itp_employeenumbers";

    /**
     * 组织截至日期最近一次登记的从业人数(itp_employeenumbers: org, date, employeenumbers)，没有登记时为null
     */
    public static Integer queryEmployeeNumbersByOrgAndDate(Long orgId, Date date) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ITP_EMPLOYEENUMBERS, "employeenumbers,date", new QFilter[]{
            new QFilter("org", "=", orgId), new QFilter("date", "<=", date)}, "date desc");
        // Rows come newest first, so the first row is the latest registration. No rows gives null.
        return rows.isEmpty() ? null : rows.get(0).getInt("employeenumbers");
    }
}
