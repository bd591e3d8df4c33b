// Stand-in for the tax base module's app-parameter reader, written from this project's calls: the
// parameters are store rows of standin_appparam (app, org, key, value), seeded by the runner's
// "params".
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamUtil {

    public static Object getAppParameter(String appNumber, String key, Long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("standin_appparam", "value", new QFilter[]{
            new QFilter("app", "=", appNumber), new QFilter("key", "=", key), new QFilter("org", "=", orgId)});
        return row == null ? null : row.get("value");
    }
}
