// Stand-in for the tax base module's org-relation service, written from this project's calls. The
// relations of tax orgs to accounting orgs are store rows of "standin_orgrelation": taxorg,
// accountorg, isdefault.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgRelationDataServiceHelper {

    /** "data": the tax org's relations ({isDefault, orgId}); "orgId": their accounting org ids. */
    public static Map<String, Object> getOrgRelationAccountToTax(Long taxOrgId, boolean includeDisabled) {
        List<Map<String, Object>> data = new ArrayList<>();
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("standin_orgrelation", "accountorg,isdefault",
                new QFilter[]{new QFilter("taxorg", "=", taxOrgId)}, "id")) {
            Map<String, Object> relation = new HashMap<>();
            relation.put("isDefault", row.getBoolean("isdefault"));
            relation.put("orgId", row.getLong("accountorg"));
            data.add(relation);
            orgIds.add(row.getLong("accountorg"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("orgId", orgIds);
        return result;
    }
}
