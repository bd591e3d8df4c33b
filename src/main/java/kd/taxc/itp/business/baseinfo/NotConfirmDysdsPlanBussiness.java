/*
 * Decides which fetch items are unconfirmed for deferred income tax in a period.
 * queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys loads the plans overlapping a year-to-period
 * window into plain maps, keeping the org's own plans and global ones. notConfirmItems then takes,
 * for any sub-period, the items of the plans valid in it, with org plans overriding global ones.
 * calculateFetchitemsPlan splits requested items into unconfirmed and confirmed, and walks earlier
 * same-length periods of the year to find items whose status differed.
 */
package kd.taxc.itp.business.baseinfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 未确认递延所得税方案：方案在有效期(effectdate-invaliddate)内，其取数项目为未确认，其余为确认。
 * 组织的方案优先，该期间组织没有方案时取全局方案(未指定组织)。
 */
public class NotConfirmDysdsPlanBussiness {

    /**
     * 未确认递延所得税方案
     */
    public static final String ITP_NOTCONFIRM_DYSDSPLAN = "itp_notconfirm_dysdsplan";

    private static final String QUERYFIELD = "id,billno,taxationsys,effectdate,invaliddate,entryentity_org,entryentity_org.org,entryentity_item,entryentity_item.fetchitem";

    /**
     * 组织(或全局)在年初至期止之间有效的方案，按生效日期排序
     *
     * @return [{id, number, global, effectdate, invaliddate, fetchitems: List<Long>}]
     */
    public static List<Map<String, Object>> queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(Long orgId, Long taxationsysId, Date yearStart, Date skssqq, Date skssqz) {
        List<Map<String, Object>> planList = new ArrayList<>(8);
        // Any missing key input returns the empty list instead of querying.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(yearStart) || ObjectUtils.isEmpty(skssqz)) {
            return planList;
        }
        // Overlap test: a plan counts if it takes effect by the period end and is not invalidated
        // before yearStart.
        QFilter filter = new QFilter("taxationsys", "=", taxationsysId).and("effectdate", "<=", skssqz)
                .and(new QFilter("invaliddate", "is null", null).or("invaliddate", ">=", yearStart));
        for (DynamicObject plan : BusinessDataServiceHelper.load(ITP_NOTCONFIRM_DYSDSPLAN, QUERYFIELD, new QFilter[]{filter}, "effectdate asc")) {
            DynamicObjectCollection orgs = plan.getDynamicObjectCollection("entryentity_org");
            // Plans whose org entries do not include this org are skipped. Plans with no org
            // entries are global and kept.
            if (!orgs.isEmpty() && orgs.stream().noneMatch(o -> orgId.equals(o.getLong("org.id")))) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(8);
            map.put("id", plan.getLong("id"));
            map.put("number", plan.getString("billno"));
            // The global flag is what notConfirmItems later uses to let org plans override global
            // ones.
            map.put("global", orgs.isEmpty());
            map.put("effectdate", plan.getDate("effectdate"));
            map.put("invaliddate", plan.getDate("invaliddate"));
            // Entry rows whose fetchitem id is 0 are dropped, so the list holds only set items.
            map.put("fetchitems", plan.getDynamicObjectCollection("entryentity_item").stream()
                    .map(o -> o.getLong("fetchitem.id")).filter(id -> id != 0).collect(Collectors.toList()));
            planList.add(map);
        }
        return planList;
    }

    /**
     * 本期确认/未确认的报表项目，及本年此前期间状态不同的项目(未确认转确认、确认转未确认)
     *
     * @return {currentPlan: {wqrList, qrList}, wqrToQr / qrToWqr: {项目id: ImmutablePair<期起, 期止>(最近一个状态不同的同长度期间)}}
     */
    public static Map<String, Map<String, Object>> calculateFetchitemsPlan(List<Map<String, Object>> planList, List<Long> fetchitemIds, Date skssqq, Date skssqz, boolean isFirstPeriod) {
        // Every requested id lands in exactly one of wqrList or qrList, each keeping the order of
        // fetchitemIds.
        Set<Long> wqr = notConfirmItems(planList, skssqq, skssqz);
        Map<String, Object> currentPlan = new HashMap<>(4);
        currentPlan.put("wqrList", fetchitemIds.stream().filter(wqr::contains).collect(Collectors.toList()));
        currentPlan.put("qrList", fetchitemIds.stream().filter(id -> !wqr.contains(id)).collect(Collectors.toList()));
        Map<String, Object> wqrToQr = new HashMap<>(8);
        Map<String, Object> qrToWqr = new HashMap<>(8);
        // In the first period of the year there is no earlier period, so both change maps stay
        // empty.
        if (!isFirstPeriod) {
            //从上一个同长度期间往前找到年初
            int month = DateUtils.getMonthDiff(skssqq, skssqz);
            Date yearStart = DateUtils.getFirstDateOfYear(skssqq);
            Set<Long> found = new LinkedHashSet<>();
            // Walks backwards from the nearest earlier period and stops once a start would fall
            // before the year start. Example: with month 3 and skssqq in month 10, periods
            // starting in months 7, 4 and 1 are checked, in that order.
            for (Date start = DateUtils.addMonth(skssqq, -month); !start.before(yearStart); start = DateUtils.addMonth(start, -month)) {
                Date end = DateUtils.getLastDateOfMonth(DateUtils.addMonth(start, month - 1));
                Set<Long> wqrThen = notConfirmItems(planList, start, end);
                for (Long id : fetchitemIds) {
                    // found records each item only once, for the nearest earlier period whose
                    // status differs. An item unconfirmed now but confirmed then goes to qrToWqr;
                    // the reverse goes to wqrToQr.
                    if (!found.contains(id) && wqr.contains(id) != wqrThen.contains(id)) {
                        found.add(id);
                        (wqr.contains(id) ? qrToWqr : wqrToQr).put(String.valueOf(id), new ImmutablePair<>(start, end));
                    }
                }
            }
        }
        Map<String, Map<String, Object>> result = new HashMap<>(4);
        result.put("currentPlan", currentPlan);
        result.put("wqrToQr", wqrToQr);
        result.put("qrToWqr", qrToWqr);
        return result;
    }

    /**
     * 期间内未确认的取数项目
     */
    public static List<Long> queryNotConfirmDysdsPlanItemsByOrgAndPeriod(Long orgId, Long taxationsysId, Date startDate, Date endDate) {
        // yearStart and skssqq are both startDate, so only plans overlapping this exact period are
        // loaded.
        List<Map<String, Object>> planList = queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(orgId, taxationsysId, startDate, startDate, endDate);
        return new ArrayList<>(notConfirmItems(planList, startDate, endDate));
    }

    /**
     * 期间内有效的方案的取数项目：组织有有效方案时取组织方案，否则取全局方案
     */
    @SuppressWarnings("unchecked")
    private static Set<Long> notConfirmItems(List<Map<String, Object>> planList, Date startDate, Date endDate) {
        // A plan is valid in the period when it overlaps it. A null effectdate or invaliddate
        // leaves that side open.
        List<Map<String, Object>> valid = planList.stream().filter(plan -> (plan.get("effectdate") == null || !((Date) plan.get("effectdate")).after(endDate))
                && (plan.get("invaliddate") == null || !((Date) plan.get("invaliddate")).before(startDate))).collect(Collectors.toList());
        // If any org plan is valid, only org plans contribute items; otherwise only global plans
        // do. Example: a valid global plan listing items 1 and 2 and a valid org plan listing item
        // 3 give just {3}.
        boolean hasOrgPlan = valid.stream().anyMatch(plan -> !(Boolean) plan.get("global"));
        Set<Long> items = new LinkedHashSet<>();
        // The LinkedHashSet merges items of several valid plans without duplicates, in plan order.
        valid.stream().filter(plan -> hasOrgPlan != (Boolean) plan.get("global"))
                .forEach(plan -> items.addAll((List<Long>) plan.get("fetchitems")));
        return items;
    }
}
