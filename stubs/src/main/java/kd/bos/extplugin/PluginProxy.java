/*
 * Stand-in for the platform's extension-point proxy (kd.bos.extplugin): the implementations
 * registered for an extension point, called in turn. An implementation is registered by naming
 * its class on a line of the resource extplugin/<extension point> of the code that ships it.
 */
package kd.bos.extplugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** The proxy of the implementations of the type registered under the extension point. */
    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        List<T> plugins = new ArrayList<>();
        try {
            Enumeration<URL> files = PluginProxy.class.getClassLoader().getResources("extplugin/" + extensionPoint);
            while (files.hasMoreElements()) {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (!line.isBlank()) {
                            plugins.add(type.cast(Class.forName(line.trim()).getDeclaredConstructor().newInstance()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a plug-in of " + extensionPoint, e);
        }
        return new PluginProxy<>(plugins);
    }

    /** Calls each implementation; their results in order (none without implementations). */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
