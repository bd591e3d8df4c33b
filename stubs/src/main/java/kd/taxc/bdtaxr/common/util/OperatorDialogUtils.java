// Stand-in for the tax base module's operation log, written from this project's calls: each entry
// is a store row of "standin_operationlog".
package kd.taxc.bdtaxr.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorDialogUtils {

    public static void operateDialog(String appOrTemplate, String entity, String operateName, String description) {
        operateDialog(appOrTemplate, entity, operateName, description, null);
    }

    /** As above, for the document with this number. */
    public static void operateDialog(String appOrTemplate, String entity, String operateName, String description, String billno) {
        DynamicObject log = new DynamicObject("standin_operationlog");
        log.set("app", appOrTemplate);
        log.set("entity", entity);
        log.set("operation", operateName);
        log.set("description", description);
        if (billno != null) {
            log.set("billno", billno);
        }
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("org", RequestContext.get().getOrgId());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
