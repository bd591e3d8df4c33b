// The stand-in's way behind the licence check (DESIGN §3), no host type: a plug-in hook that holds
// the licence check hands the code after the check to a method of its plug-in named after the hook
// with "Licensed" added (beforeDoOperationLicensed, beforeOpenDeclarePageLicensed). Behind the
// check the runner and the tests call that method where the host calls the hook; the check itself
// stays in force.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class BehindLicenceCheck {

    private BehindLicenceCheck() {
    }

    /** The plug-in's method holding the part of the hook after its licence check, or null when its hook holds none. */
    static Method method(Object plugin, String hook) {
        for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(hook + "Licensed")) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    /** Calls that method; what it throws reaches the caller as thrown. */
    static Object call(Method method, Object plugin, Object... args) {
        try {
            return method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new Host.UndeclaredThrowable(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
