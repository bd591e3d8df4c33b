/*
 * Queries tax org groups for consolidated filing: either the groups in which an org holds a given
 * declaration role, or the orgs holding a role in given groups.
 */
package kd.taxc.itp.business.taxorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务组织分组(汇总纳税)的查询：分组分录 orgrow 的组织 orgid 及其申报身份 declaration(2-汇总申报，3-被汇总)
 */
public class ItpTaxcOrgGroupCommonBusiness {

    private static final String TCTB_ORGGROUP = "tctb_orggroup";

    /**
     * 组织以该申报身份所在的分组
     * @return 分组(id, effectdate, invaliddate)
     */
    public static DynamicObjectCollection queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType, String status) {
        // All four conditions must hold. Each row carries the group id together with its
        // effectdate and invaliddate.
        return QueryServiceHelper.query(TCTB_ORGGROUP, "id,effectdate,invaliddate,orgrow.orgid", new QFilter[]{
            new QFilter("orgrow.orgid", "=", orgId), new QFilter("orgrow.declaration", "=", declaration),
            new QFilter("taxtype", "=", taxType), new QFilter("status", "=", status)});
    }

    /**
     * 分组中该申报身份的组织
     * @return 每个组织一行(orgrow.orgid)
     */
    public static List<DynamicObject> queryOrgGroupByIdsAndDeclaration(List<Long> groupIds, String declaration) {
        // The query result is copied into an ArrayList to return a List<DynamicObject>, and
        // groupIds is matched with in. For example, group ids with declaration 3 list the orgs
        // summarized into those groups.
        return new ArrayList<>(QueryServiceHelper.query(TCTB_ORGGROUP, "id,orgrow.orgid", new QFilter[]{
            new QFilter("id", "in", groupIds), new QFilter("orgrow.declaration", "=", declaration)}));
    }
}
