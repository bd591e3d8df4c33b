// Stand-in for the host platform's log, written from this project's calls.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable t);

    void debug(String message, Object... args);
}
