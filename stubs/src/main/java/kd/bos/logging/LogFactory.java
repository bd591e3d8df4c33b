// Stand-in for the host platform's log factory, written from this project's calls: warnings and
// errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message, Object... args) {
                System.err.println("WARN " + name + ": " + message);
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("ERROR " + name + ": " + message + ": " + t);
            }

            @Override
            public void debug(String message, Object... args) {
            }
        };
    }
}
