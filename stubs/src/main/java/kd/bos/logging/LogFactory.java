/*
 * Stand-in for the platform's logging (kd.bos.logging): hands out loggers that write to standard
 * error; debug output is off.
 */
package kd.bos.logging;

/**
 * Loggers print the level, the name and the filled message to standard error; a Throwable argument
 * left over after the {} placeholders run out has its stack trace printed.
 */
public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            private void write(String level, String message, Object[] args) {
                StringBuilder text = new StringBuilder(String.valueOf(message));
                Throwable thrown = null;
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        thrown = (Throwable) arg;
                    }
                }
                System.err.println(level + " " + name + " - " + text);
                if (thrown != null) {
                    thrown.printStackTrace();
                }
            }
        };
    }
}
