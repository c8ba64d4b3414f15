/*
 * Stand-in for the finance base-data module (kd.fi.bd): a stop watch over the named steps of one
 * task. start(step) begins a step, stop() ends it, show() lists each step with its milliseconds.
 * With logSteps each stopped step is also logged at once.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PerformanceWatch {

    private final Log log;
    private final String name;
    private final boolean logSteps;
    private final List<String> steps = new ArrayList<>();
    private String currentStep;
    private long startedAt;

    public PerformanceWatch(Class<?> owner, String name, boolean logSteps) {
        this.log = LogFactory.getLog(owner);
        this.name = name;
        this.logSteps = logSteps;
    }

    /** Begins a step; a step still running is stopped first. */
    public void start(String step) {
        if (currentStep != null) {
            stop();
        }
        currentStep = step;
        startedAt = System.currentTimeMillis();
    }

    /** Ends the running step; without one it does nothing. */
    public void stop() {
        if (currentStep == null) {
            return;
        }
        String line = currentStep + "=" + (System.currentTimeMillis() - startedAt) + "ms";
        steps.add(line);
        if (logSteps) {
            log.info("{} {}", name, line);
        }
        currentStep = null;
    }

    /** The task name with every stopped step and its time. */
    public String show() {
        return name + ": " + String.join(", ", steps);
    }
}
