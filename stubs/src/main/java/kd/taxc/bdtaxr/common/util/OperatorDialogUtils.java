// Stand-in for the tax base module's operation log, written from this project's calls: each entry
// is a store row of "standin_operationlog".
package kd.taxc.bdtaxr.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorDialogUtils {

    public static void operateDialog(String appOrTemplate, String entity, String operateName, String description) {
        DynamicObject log = new DynamicObject("standin_operationlog");
        log.set("app", appOrTemplate);
        log.set("entity", entity);
        log.set("operation", operateName);
        log.set("description", description);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("org", RequestContext.get().getOrgId());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
