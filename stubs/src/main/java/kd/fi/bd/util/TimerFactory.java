/*
 * Stand-in for the finance base-data module (kd.fi.bd): timers that log how long the steps of a
 * task took; each time(label) logs the milliseconds since the timer was made or last marked.
 */
package kd.fi.bd.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TimerFactory {

    private TimerFactory() {
    }

    public static Timer getTimer(Class<?> owner) {
        return new Timer(LogFactory.getLog(owner));
    }

    public static class Timer {

        private final Log log;
        private long markedAt = System.currentTimeMillis();

        Timer(Log log) {
            this.log = log;
        }

        /** Logs the time since the last mark under that label and marks now. */
        public void time(String label) {
            long now = System.currentTimeMillis();
            log.info("{} cost:{}ms", label, now - markedAt);
            markedAt = now;
        }
    }
}
