// Stand-in for the host platform's operation service, written from this project's calls: runs the
// entity's operation with the plug-ins the registry names (standin.Operations).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entity, dataEntities, option);
    }
}
