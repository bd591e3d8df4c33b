/*
 * Builds the GAAP difference header of an org and accounting year and fills its detail rows. It
 * finds the enabled account set covering the org, then the enabled subject map for that set's
 * group and local chart pair. It gets or creates the header, then sums group and local book
 * amounts over the year through sumAmount for each mapping row. Each detail stores both sums and
 * group minus local, linked to the header id through gid.
 */
package kd.taxc.itp.business.gaap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * GAAP差异计算：组织启用的账簿方案与同一科目表组合的启用科目映射，按映射行从比对表单（自定义数据源）
 * 取会计年度内集团账簿、本地账簿的金额，差异 = 集团金额 - 本地金额，写为该组织该年度GAAP差异的明细。
 * 数据源实体的行按 org（组织）、book（账簿）、account（科目）、period（期间）取数，金额字段为比对字段的 fieldname。
 */
public class CreateGaapDifferences {

    private static final Log LOGGER = LogFactory.getLog(CreateGaapDifferences.class);
    private static final String GAAP_DIFFERENCE = "itp_gaap_difference";
    private static final String GAAP_DIFFERENCE_DETAIL = "itp_gaap_differencedetail";

    /**
     * @param orgId  组织
     * @param kjnd   会计年度
     * @param recalc 重新计算：TRUE 重建已有差异的明细，FALSE 只为未计算的组织年度生成
     */
    public static void createDifferencesDetails(Long orgId, Date kjnd, Boolean recalc) {
        // The account set is found through its org entries. If none is enabled for the org, the
        // method logs and returns without writing anything.
        DynamicObject accountSet = BusinessDataServiceHelper.loadSingle("itp_gaap_accountset", "id,groupaccount,localaccount,groupsubjects,localsubjects",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE).and("entryentity.org", "=", orgId)});
        if (accountSet == null) {
            LOGGER.info("no enabled accountset for org " + orgId);
            return;
        }
        // The subject map must match both the group chart and the local chart of the chosen
        // account set.
        DynamicObject subjectMap = BusinessDataServiceHelper.loadSingle("itp_gaap_subject", "id,entryentity",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE).and("groupsubjects", "=", accountSet.getLong("groupsubjects.id"))
                        .and("localsubjects", "=", accountSet.getLong("localsubjects.id"))});
        if (subjectMap == null) {
            LOGGER.info("no enabled subject map for accountset " + accountSet.getLong("id"));
            return;
        }
        DynamicObject difference = BusinessDataServiceHelper.loadSingle(GAAP_DIFFERENCE, "id,billno,org,kjnd",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("kjnd", "=", kjnd)});
        // An existing header is left alone unless recalc is TRUE; a null recalc counts as false.
        if (difference != null && !Boolean.TRUE.equals(recalc)) {
            return;
        }
        if (difference == null) {
            difference = BusinessDataServiceHelper.newDynamicObject(GAAP_DIFFERENCE);
            difference.set("org", orgId);
            difference.set("kjnd", kjnd);
            // billno takes the form GAAP-org number-year, where %tY gives the four-digit year of
            // kjnd.
            difference.set("billno", String.format("GAAP-%s-%tY", difference.getString("org.number"), kjnd));
            SaveServiceHelper.save(new DynamicObject[]{difference});
        } else {
            // On recalculation the header's old details are deleted first, so the rebuilt rows
            // replace them rather than adding to them.
            DeleteServiceHelper.delete(GAAP_DIFFERENCE_DETAIL, new QFilter[]{new QFilter("gid", "=", difference.getLong("id"))});
        }
        Date start = DateUtils.getFirstDateOfYear(kjnd);
        // start is the first day of kjnd's year and end the first day of the next year, used as a
        // half-open window in sumAmount.
        Date end = DateUtils.addYear(start, 1);
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject row : subjectMap.getDynamicObjectCollection("entryentity")) {
            // The compare field is looked up per mapping row. A missing record makes amountField
            // null, and both sums then come back as zero.
            DynamicObject field = BusinessDataServiceHelper.loadSingle("tctb_datasource_entry", "fieldname",
                    new QFilter[]{new QFilter("id", "=", row.getLong("comparefield"))});
            String entity = row.getString("compareform.entityname");
            String amountField = field == null ? null : field.getString("fieldname");
            BigDecimal groupAmount = sumAmount(entity, amountField, orgId, accountSet.getLong("groupaccount.id"), row.getLong("groupsubjectsid.id"), start, end);
            BigDecimal localAmount = sumAmount(entity, amountField, orgId, accountSet.getLong("localaccount.id"), row.getLong("localsubjectsid.id"), start, end);
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(GAAP_DIFFERENCE_DETAIL);
            detail.set("gid", difference.getLong("id"));
            detail.set("org", orgId);
            detail.set("kjnd", kjnd);
            detail.set("groupsubjectsid", row.getLong("groupsubjectsid.id"));
            detail.set("localsubjectsid", row.getLong("localsubjectsid.id"));
            detail.set("compareform", row.getLong("compareform.id"));
            detail.set("comparefield", row.getLong("comparefield"));
            detail.set("groupamount", groupAmount);
            detail.set("localamount", localAmount);
            // Example: group 1200.00 and local 1000.00 give differenceamount 200.00.
            detail.set("differenceamount", groupAmount.subtract(localAmount));
            details.add(detail);
        }
        // All details are saved in one call after the loop. A subject map with no entry rows saves
        // nothing.
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    /**
     * 数据源实体中该组织、账簿、科目在 [start, end) 期间内金额字段的合计；无数据源或金额字段时为 0
     */
    private static BigDecimal sumAmount(String entity, String amountField, Long orgId, long bookId, long accountId, Date start, Date end) {
        BigDecimal sum = BigDecimal.ZERO;
        // A missing entity, a missing amount field or an account id of 0 returns zero without
        // querying.
        if (entity == null || amountField == null || accountId == 0L) {
            return sum;
        }
        // The period must be on or after start and strictly before end, so rows dated on the next
        // year's first day are excluded.
        QFilter filter = new QFilter("org", "=", orgId).and("book", "=", bookId).and("account", "=", accountId)
                .and("period", ">=", start).and("period", "<", end);
        for (DynamicObject row : QueryServiceHelper.query(entity, amountField, new QFilter[]{filter})) {
            // The query does not aggregate, so each matching row's amount is added here.
            sum = sum.add(row.getBigDecimal(amountField));
        }
        return sum;
    }
}
