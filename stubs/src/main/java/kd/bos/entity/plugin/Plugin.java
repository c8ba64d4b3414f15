/*
 * Stand-in for the platform's plug-in type (kd.bos.entity.plugin): an extension plug-in of a
 * report, told after the report's query with the data set it may replace.
 */
package kd.bos.entity.plugin;

import kd.bos.event.AfterQueryEvent;

public interface Plugin {

    void afterQuery(AfterQueryEvent event);
}
