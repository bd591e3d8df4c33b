/*
 * Groups provision share plans by the tax setting and account set type of each rule, then answers
 * area and period lookups for one organization. Both query methods load plans through
 * ProvisionSharePlanDataServiceHelper, keep only the requested organizations from each plan's
 * orgentity rows, and expand each rule's booktype into one map key per account set type, built as
 * taxsystem-taxarea-taxtype-cycle-accountsettype. The two querySharePlanByOrgIdsAndTaxsystemZt
 * overloads split those keys back on the hyphen and return the area and cycle of the first match.
 * The getProvisionTaxareagroup and getProvisionPeriod pairs wrap them for a single organization,
 * each taking element 0 or 1 of that result and supplying a default when nothing matches.
 */
package kd.taxc.itp.business.provision.jtplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 计提方案
 */
public class ItpJtPlanBussiness {
    private static final String SEASON = "season";
    private static final String YEAR = "year";


    /**
     * 获取法人对应的所有方案
     *
     * @param orgIds       企业列表
     * @param taxsystemId  适用税种
     * @param categoryId   税种
     * @param startDate    开始日期
     * @param endDate      结束日期
     * @return Map<String, Set < Long>> key 为 （适用税种-区域-所得税类型-申报期间-科目套账），sets 为 orgid
     */
    public static Map<String, Set<Long>> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, long taxsystemId, Long categoryId, Date startDate, Date endDate) {
        Map<String, Set<Long>> planMap = new HashMap<>(12);
        // Without both dates nothing is queried and an empty map is returned; a failed result or
        // empty data also ends in an empty map, so callers cannot tell a failed query from one
        // that found no plans.
        if (ObjectUtils.isEmpty(startDate) || ObjectUtils.isEmpty(endDate)) {
            return planMap;
        }
        TaxResult<DynamicObjectCollection> querysharePlan = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxsystemId, startDate, endDate);
        if (ObjectUtils.isEmpty(querysharePlan)) {
            return planMap;
        }
        if (!querysharePlan.isSuccess()) {
            return planMap;
        }
        if (ObjectUtils.isEmpty(querysharePlan.getData())) {
            return planMap;
        }
        DynamicObjectCollection sharePlans = querysharePlan.getData();
        for (DynamicObject sharePlan : sharePlans) {
            // Only organizations present in orgIds are kept, so a plan that matches none of them
            // still creates its keys below, each with an empty set.
            DynamicObjectCollection orgentity = sharePlan.getDynamicObjectCollection("orgentity");
            List<Long> orgs = new ArrayList<>(8);
            for (DynamicObject org : orgentity) {
                if (orgIds.contains(org.getDynamicObject("org").getLong("id"))) {
                    orgs.add(org.getDynamicObject("org").getLong("id"));
                }
            }

            DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
            for (DynamicObject rule : ruleentity) {
                DynamicObject provisionRule = rule.getDynamicObject("rule");
                if (ObjectUtils.isEmpty(provisionRule)) {
                    continue;
                }
                String booktype = provisionRule.getString("booktype");
                List<String> accountsettypes = new ArrayList<>(8);
                if (EmptyCheckUtils.isNotEmpty(booktype)) {
                    // The first and last characters are dropped before splitting on commas, and
                    // empty pieces are skipped; for example ",1,,2," becomes "1,,2" and yields the
                    // types "1" and "2".
                    String[] split = booktype.substring(1, booktype.length() - 1).split(",");
                    Arrays.stream(split).forEach(type -> {
                        if (EmptyCheckUtils.isNotEmpty(type)) {
                            accountsettypes.add(type);
                        }
                    });
                }
                // A rule whose booktype is empty yields no account set types and so adds no key at
                // all, even if its other fields are set.
                for (String accountsettype : accountsettypes) {
                    //适用税种-区域-所得税类型-申报期间-科目套账
                    String taxsystem = provisionRule.getString("taxsystem.id");
                    String taxarea = provisionRule.getString("taxarea.id");
                    String taxtype = provisionRule.getString("taxtype.id");
                    String cycle = provisionRule.getString("cycle");
                    // Null fields are formatted as the text null. The same key coming from several
                    // plans or rules merges into one entry, so its set holds the union of their
                    // requested organizations without duplicates.
                    String planMapKey = String.format("%s-%s-%s-%s-%s", taxsystem, taxarea, taxtype, cycle, accountsettype);
                    // 使用 computeIfAbsent 初始化 Set 并添加元素
                    Set<Long> planOrgs = planMap.computeIfAbsent(planMapKey, d -> new HashSet<>());
                    planOrgs.addAll(orgs);
                }
            }
        }
        return planMap;
    }


    /**
     * 企业查询预提方案
     *
     * @param orgList
     * @return
     */
    public static Map<String, Set<Long>> querySharePlanByOrgIds(List<Long> orgList) {
        Map<String, Set<Long>> planMap = new HashMap<>(12);

        // Loads plans for the organizations without a date range or category filter; the grouping
        // that follows is the same as in the dated query above.
        List<DynamicObject> sharePlans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIds(orgList).getData();
        if (ObjectUtils.isEmpty(sharePlans)) {
            return planMap;
        }
        for (DynamicObject sharePlan : sharePlans) {
            DynamicObjectCollection orgentity = sharePlan.getDynamicObjectCollection("orgentity");
            List<Long> orgs = new ArrayList<>(8);
            for (DynamicObject org : orgentity) {
                if (orgList.contains(org.getDynamicObject("org").getLong("id"))) {
                    orgs.add(org.getDynamicObject("org").getLong("id"));
                }
            }
            DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
            for (DynamicObject rule : ruleentity) {
                DynamicObject provisionRule = rule.getDynamicObject("rule");
                if (ObjectUtils.isEmpty(provisionRule)) {
                    continue;
                }
                String booktype = provisionRule.getString("booktype");
                List<String> accountsettypes = new ArrayList<>(8);
                if (EmptyCheckUtils.isNotEmpty(booktype)) {
                    String[] split = booktype.substring(1, booktype.length() - 1).split(",");
                    Arrays.stream(split).forEach(type -> {
                        if (EmptyCheckUtils.isNotEmpty(type)) {
                            accountsettypes.add(type);
                        }
                    });
                }
                for (String accountsettype : accountsettypes) {
                    //适用税种-区域-所得税类型-申报期间-科目套账
                    String taxsystem = provisionRule.getString("taxsystem.id");
                    String taxarea = provisionRule.getString("taxarea.id");
                    String taxtype = provisionRule.getString("taxtype.id");
                    String cycle = provisionRule.getString("cycle");
                    String planMapKey = String.format("%s-%s-%s-%s-%s", taxsystem, taxarea, taxtype, cycle, accountsettype);
                    // 使用 computeIfAbsent 初始化 Set 并添加元素
                    Set<Long> planOrgs = planMap.computeIfAbsent(planMapKey, d -> new HashSet<>());
                    planOrgs.addAll(orgs);
                }
            }
        }
        return planMap;
    }

    //返回区域类型和申报周期
    public static List<String> querySharePlanByOrgIdsAndTaxsystemZt(List<Long> orgList, long taxsystemId, String taxtype, String zt, Date startDate, Date endDate) {
        List<String> resultList = new ArrayList<String>(2);
        // taxtype is parsed as a Long to serve as the category filter, so it must be a decimal
        // number string or this call throws.
        Map<String, Set<Long>> sharePlanByOrgIds = queryProvisionSharePlanByOrgIdsAndCategoryId(orgList, taxsystemId, Long.valueOf(taxtype), startDate, endDate);
        if (ObjectUtils.isEmpty(sharePlanByOrgIds)) {
            return resultList;
        }
        Iterator<Map.Entry<String, Set<Long>>> iterator = sharePlanByOrgIds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Long>> next = iterator.next();
            String nextKey = next.getKey();
            String[] split = nextKey.split("-");
            // Parts 0, 2 and 4 are taxsystem, taxtype and account set type. The map is a HashMap,
            // so when several keys match, which area and cycle are returned follows its iteration
            // order rather than plan order.
            if (String.valueOf(taxsystemId).equalsIgnoreCase(split[0]) && taxtype.equalsIgnoreCase(split[2]) && zt.equalsIgnoreCase(split[4])) {
                resultList.add(split[1]);
                resultList.add(split[3]);
                break;
            }
        }
        return resultList;
    }


    /**
     * 返回区域类型和申报周期
     *
     * @param orgList
     * @param taxsystemId
     * @param zt
     * @param taxtype
     * @return
     */
    public static List<String> querySharePlanByOrgIdsAndTaxsystemZt(List<Long> orgList, long taxsystemId, String zt, String taxtype) {
        // Same matching as the dated overload, but over all plans of the organizations; note that
        // zt comes before taxtype in this parameter list.
        List<String> resultList = new ArrayList<String>(2);
        Map<String, Set<Long>> sharePlanByOrgIds = querySharePlanByOrgIds(orgList);
        if (ObjectUtils.isEmpty(sharePlanByOrgIds)) {
            return resultList;
        }
        Iterator<Map.Entry<String, Set<Long>>> iterator = sharePlanByOrgIds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<Long>> next = iterator.next();
            String nextKey = next.getKey();
            String[] split = nextKey.split("-");
            if (String.valueOf(taxsystemId).equalsIgnoreCase(split[0]) && taxtype.equalsIgnoreCase(split[2]) && zt.equalsIgnoreCase(split[4])) {
                resultList.add(split[1]);
                resultList.add(split[3]);
                break;
            }
        }
        return resultList;
    }


    /**
     * 获取计提的区域
     *
     * @param orgId
     * @param taxationsysId
     * @param categoryId
     * @param zt
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static String getProvisionTaxareagroup(Long orgId, Long taxationsysId, Long categoryId, String zt, Date skssqq, Date skssqz) {
        // Any missing argument yields "0", the same text returned when no plan matches and
        // taxationsysId is not 1.
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(categoryId) || ObjectUtils.isEmpty(zt) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return "0";
        }
        List<String> jtPlanList = querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(orgId), taxationsysId, categoryId.toString(), zt, skssqq, skssqz);
        if (ObjectUtils.isNotEmpty(jtPlanList)) {
            // Element 0 is the taxarea id of the matched key.
            return jtPlanList.get(0);
        }
        // When no plan matches, taxationsysId 1 falls back to a fixed area id; every other tax
        // system gets "0".
        if (taxationsysId == 1L) {
            return "1708040530098667520";
        }
        return "0";
    }

    /**
     * 获取计提的区域
     *
     * @param orgId
     * @param taxationsysId
     * @param zt
     * @return
     */
    public static String getProvisionTaxareagroup(Long orgId, Long taxationsysId, String zt) {
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(zt)) {
            return "0";
        }
        // "3" is passed as the taxtype argument, so only keys whose taxtype part is 3 can match.
        List<String> jtPlanList = querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(orgId), taxationsysId, zt, "3");
        if (ObjectUtils.isNotEmpty(jtPlanList)) {
            return jtPlanList.get(0);
        }
        if (taxationsysId == 1L) {
            return "1708040530098667520";
        }
        return "0";
    }

    /**
     * 获取申报周期
     *
     * @param orgId
     * @param taxationsysId
     * @param zt
     * @return
     */
    public static String getProvisionPeriod(Long orgId, Long taxationsysId, String zt) {
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(zt)) {
            // Missing input and no match both give null rather than a default value.
            return null;
        }
        List<String> jtPlanList = querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(orgId), taxationsysId, zt, "3");
        if (ObjectUtils.isNotEmpty(jtPlanList)) {
            // Element 1 is the cycle of the matched key.
            return jtPlanList.get(1);
        }
        return null;
    }


    /**
     * 获取申报周期
     *
     * @param orgId
     * @param taxationsysId
     * @param taxtype
     * @param zt
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static String getProvisionPeriod(Long orgId, Long taxationsysId, Long taxtype, String zt, Date skssqq, Date skssqz) {
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(taxtype) || ObjectUtils.isEmpty(zt) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return null;
        }
        // taxtype.toString() is parsed back to a Long inside the dated overload, where it both
        // filters the query as the category and must equal the key's taxtype part.
        List<String> jtPlanList = querySharePlanByOrgIdsAndTaxsystemZt(Collections.singletonList(orgId), taxationsysId, taxtype.toString(), zt, skssqq, skssqz);
        if (ObjectUtils.isNotEmpty(jtPlanList)) {
            return jtPlanList.get(1);
        }

        return null;
    }


}
