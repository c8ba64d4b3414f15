/*
 * Stand-in for the platform's report framework (kd.bos.entity.report): passes a report's events
 * to its extension plug-ins, in their order.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.plugin.Plugin;
import kd.bos.event.AfterQueryEvent;

public class ReportServiceProxyPlugin {

    private final List<Plugin> plugins;

    public ReportServiceProxyPlugin(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    public void fireAfterQuery(AfterQueryEvent event) {
        for (Plugin plugin : plugins) {
            plugin.afterQuery(event);
        }
    }
}
