// The stand-in's operation runner (DESIGN §3): the entity's operation plug-ins from the registry,
// their validators (any error: no write, unsuccessful result), the transaction hook, then the
// operation's own work on the store.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String key, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : Registry.get().operationPlugins(entity, key)) {
            AbstractOperationServicePlugIn plugin = Registry.create(className);
            plugin.setOption(option);
            plugins.add(plugin);
        }
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorsArgs);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i]);
        }
        for (AbstractValidator validator : validatorsArgs.getValidators()) {
            validator.setDataEntities(extended);
            validator.setOption(option);
            validator.setOperateKey(key);
            validator.setEntityKey(entity);
            validator.validate();
            for (Object[] error : validator.getErrors()) {
                result.getErrors().add((String) error[1]);
            }
        }
        if (!result.getErrors().isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        BeginOperationTransactionArgs transactionArgs = new BeginOperationTransactionArgs(key, objects);
        // This stub raises only onAddValidators and beginOperationTransaction on the plug-ins. The
        // platform also raises events such as onPreparePropertys,
        // beforeExecuteOperationTransaction, endOperationTransaction and
        // afterExecuteOperationTransaction, and none of those are called here.
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beginOperationTransaction(transactionArgs);
        }
        for (DynamicObject obj : objects) {
            apply(key, entity, obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }

    /** The operation's own work on one object (none for a key without built-in work). */
    private static void apply(String key, String entity, DynamicObject obj) {
        switch (key) {
            case "save":
                Store.get().put(entity, obj);
                break;
            case "delete":
                Store.get().delete(entity, obj.getPkValue());
                break;
            case "enable":
            case "disable":
                obj.getValues().put("enable", "enable".equals(key) ? "1" : "0");
                Store.get().put(entity, obj);
                break;
            case "submit":
            case "audit":
            case "unaudit":
                obj.getValues().put("billstatus", "submit".equals(key) ? "B" : "audit".equals(key) ? "C" : "A");
                Store.get().put(entity, obj);
                break;
            default:
                break;
        }
    }
}
