/*
 * Stand-in for the platform's extension plug-ins (kd.bos.extplugin): the implementations registered
 * for an extension point. A registration is a resource META-INF/extplugin/<extension point> on the
 * class path, one implementation class per line; each class is created with its no-argument
 * constructor. Without registrations the default plug-in, where given, is the only one.
 */
package kd.bos.extplugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return create(null, type, extensionPoint, null);
    }

    /**
     * The plug-ins registered for the extension point that the filter (null: all) lets in, or the
     * default plug-in when none is registered.
     */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extensionPoint, Predicate<T> filter) {
        List<T> plugins = new ArrayList<>();
        for (String className : registrations(extensionPoint)) {
            try {
                T plugin = type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
                if (filter == null || filter.test(plugin)) {
                    plugins.add(plugin);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className + " of " + extensionPoint, e);
            }
        }
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return new PluginProxy<>(Collections.unmodifiableList(plugins));
    }

    private static List<String> registrations(String extensionPoint) {
        List<String> classNames = new ArrayList<>();
        try {
            Enumeration<URL> resources = PluginProxy.class.getClassLoader().getResources("META-INF/extplugin/" + extensionPoint);
            while (resources.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    reader.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).forEach(classNames::add);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return classNames;
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls every plug-in in turn and returns their results, in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
