// Stand-in for the tax base module's permission helper, written from this project's calls. The
// grants are store rows of "standin_permission": user, entity, permitem, and org or allorg "1"; a
// grant on an org view has "orgview" (the view number) in place of entity and permitem. A grant
// with no org view (one on a form) puts the user in its org in every org view.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionUtils {

    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entity, String permItemId, long userId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("standin_permission", "org,allorg", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItemId)})) {
            all |= grant.getBoolean("allorg");
            if (grant.getLong("org") != 0 && !orgs.contains(grant.getLong("org"))) {
                orgs.add(grant.getLong("org"));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    public static HasPermOrgResult getAllPermOrgsByView(String viewNumber, long userId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("standin_permission", "org,allorg", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("orgview", "=", viewNumber).or("orgview", "is null", null)})) {
            all |= grant.getBoolean("allorg");
            if (grant.getLong("org") != 0 && !orgs.contains(grant.getLong("org"))) {
                orgs.add(grant.getLong("org"));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }
}
