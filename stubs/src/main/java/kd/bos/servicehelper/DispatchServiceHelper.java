// Stand-in for the host platform's service dispatch, written from this project's calls: app
// "tctb", service "TaskMonistorService" resolves to the static methods of standin.tctb.TaskMonistorService,
// found by exact name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        try {
            for (Method m : Class.forName("standin." + appId + "." + serviceName).getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == paras.length) {
                    return m.invoke(null, paras);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName, e);
        }
        throw new IllegalArgumentException("no service method " + appId + "/" + serviceName + "/'" + methodName + "'");
    }
}
