/*
 * Answers which organizations a user may work with by intersecting PermissionUtils permission
 * results with the enabled tctb_taxc_main rows that queryTaxcMain reads. getAllPermOrgs and
 * queryOrgIdByViewWithPerm turn all-org permission into every bos_org id. queryTaxOrgWithPerm
 * feeds both the default-org choice and the check method used by forms. Every method is static and
 * runs its queries on each call, holding no state.
 */
package kd.taxc.itp.business.taxorg;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

/**
 * 税务组织与权限组织的公共查询
 */
public class ItpTaxOrgCommonBusiness {

    private static final String BOS_ORG = "bos_org";

    private static final String TCTB_TAXC_MAIN = "tctb_taxc_main";

    /**
     * 查询权限项
     */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /**
     * 税务组织视图
     */
    private static final String TAX_ORG_VIEW = "10";

    /**
     * 当前用户在该界面上拥有某权限项的组织
     * @param view 界面
     * @param permItemId 权限项
     * @return 组织id, 无权限时为空列表
     */
    public static List<Long> getAllPermOrgs(IFormView view, String permItemId) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgsByUserId("itp", view.getEntityId(), permItemId,
                RequestContext.get().getCurrUserId());
        // All-org permission carries no org list, so every bos_org id except 0 is read instead.
        if (perm.hasAllOrgPerm()) {
            return QueryServiceHelper.query(BOS_ORG, "id", new QFilter[]{new QFilter("id", "!=", 0L)}, "id")
                    .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }
        // A result without an org list yields an empty list rather than null.
        return perm.getHasPermOrgs() == null ? new ArrayList<>() : perm.getHasPermOrgs();
    }

    /**
     * 所有可用税务组织(税务主体)
     * @return 组织id
     */
    public static List<Long> queryTaxcMain() {
        // distinct collapses an org that appears on several enabled tax-main rows into one id; the
        // order follows org.id.
        return QueryServiceHelper.query(TCTB_TAXC_MAIN, "org.id", new QFilter[]{new QFilter("enable", "=", "1")}, "org.id")
                .stream().map(o -> o.getLong("org.id")).distinct().collect(Collectors.toList());
    }

    /**
     * 用户有权限的税务组织
     * @param userId 用户
     * @return 组织id
     */
    public static List<Long> queryTaxOrgWithPerm(long userId) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgsByView(TAX_ORG_VIEW, userId);
        // The all-org check short-circuits, so the org list is read only for users without all-org
        // permission. The result keeps the order of queryTaxcMain.
        return queryTaxcMain().stream().filter(id -> perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id)).collect(Collectors.toList());
    }

    /**
     * 当前用户在该界面上有查询权限的税务组织
     * @param view 界面
     * @return 组织id
     */
    public static List<Long> queryTaxcOrgIdWithPerm(IFormView view) {
        List<Long> permOrgs = getAllPermOrgs(view, QUERY_PERM_ITEM);
        // Intersects the tax-main orgs with the orgs holding the query permission item on this
        // form's entity. For example, tax-main [5, 7, 9] and permitted [5, 7] give [5, 7].
        return queryTaxcMain().stream().filter(permOrgs::contains).collect(Collectors.toList());
    }

    /**
     * 当前用户在该组织视图下有权限的组织
     * @param viewNumber 组织视图编号，如 10 税务组织
     * @return 组织id, 无权限时为空列表
     */
    public static List<Long> queryOrgIdByViewWithPerm(String viewNumber) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgsByView(viewNumber, RequestContext.get().getCurrUserId());
        if (perm.hasAllOrgPerm()) {
            return QueryServiceHelper.query(BOS_ORG, "id", new QFilter[]{new QFilter("id", "!=", 0L)}, "id")
                    .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        }
        // Copied into a new ArrayList so callers can change the result without touching the
        // permission result.
        return perm.getHasPermOrgs() == null ? new ArrayList<>() : new ArrayList<>(perm.getHasPermOrgs());
    }

    /**
     * 该税收制度下的可用税务组织(税务主体)
     * @param taxationsysId 税收制度
     * @return 组织id
     */
    public static List<Long> queryValidTaxOrg(Long taxationsysId) {
        // Same as queryTaxcMain, but only for tax-main rows of the given tax system.
        return QueryServiceHelper.query(TCTB_TAXC_MAIN, "org.id", new QFilter[]{new QFilter("enable", "=", "1"),
                new QFilter("taxationsys", "=", taxationsysId)}, "org.id")
                .stream().map(o -> o.getLong("org.id")).distinct().collect(Collectors.toList());
    }

    /**
     * 组织在该税收制度下、所属期内是否为高新技术企业：可用税务主体为高新(hightech)且资质有效期与所属期相交
     */
    public static boolean checkTaxcMainIsHighTechCompany(Long orgId, Long taxationsysId, Date skssqq, Date skssqz) {
        // The qualification counts when it starts no later than the period end, and it either has
        // no end or ends no earlier than the period start. Any overlap with the period is
        // therefore enough, even a single day.
        return QueryServiceHelper.exists(TCTB_TAXC_MAIN, new QFilter[]{new QFilter("org", "=", orgId),
            new QFilter("taxationsys", "=", taxationsysId), new QFilter("enable", "=", "1"), new QFilter("hightech", "=", "1"),
            new QFilter("hightecheffectdate", "<=", skssqz),
            new QFilter("hightechinvaliddate", "is null", null).or("hightechinvaliddate", ">=", skssqq)});
    }

    /**
     * 组织已启用且已审核的税务主体
     * @return 税务主体(registertime, restrictbanindustry)，没有时为null
     */
    public static DynamicObject queryTaxcMainByOrgId(Long orgId) {
        // Status C together with enable 1 selects the approved, enabled tax-main row of the org.
        return QueryServiceHelper.queryOne(TCTB_TAXC_MAIN, "id,registertime,restrictbanindustry", new QFilter[]{
            new QFilter("org", "=", orgId), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
    }

    /**
     * 当前用户的默认税务组织：当前组织是用户有权限的税务组织时取当前组织，否则取第一个有权限的税务组织
     * @param orgId 当前组织
     * @param userId 用户
     * @return 组织id，没有可用的税务组织时为null
     */
    public static Long getParameterSettingValueDefaultOrgId(long orgId, long userId) {
        List<Long> taxOrgs = queryTaxOrgWithPerm(userId);
        // Example with permitted tax orgs [7, 9]: current org 7 returns 7, and current org 5
        // returns 7 as the first entry. An empty list returns null.
        if (taxOrgs.contains(orgId)) {
            return orgId;
        }
        return taxOrgs.isEmpty() ? null : taxOrgs.get(0);
    }

    /**
     * 当前用户有权限的纳税人税务组织(可用的税务主体)
     * @return 组织id
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        return queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
    }

    /**
     * 校验所选组织是否为当前用户可用的纳税人税务组织，不可用时提示
     * @return true 组织不可用
     */
    public static boolean check(IFormView view, String orgId, String appId, String categoryCode) {
        // orgId must be a numeric string; otherwise Long.valueOf throws NumberFormatException.
        if (queryTaxcMainOrgIdByIsTaxpayerWithPerm().contains(Long.valueOf(orgId))) {
            return false;
        }
        // The notification is shown before returning true, so callers only need to stop their own
        // processing.
        view.showErrorNotification(ResManager.loadKDString("所选组织不是当前用户可用的税务组织，请重新选择。", "ItpTaxOrgCommonBusiness_0", "taxc-itp", new Object[0]));
        return true;
    }
}
