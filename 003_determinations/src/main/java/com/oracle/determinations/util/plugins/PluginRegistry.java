/*
 * Loads the implementations of a plugin type once through ServiceLoader and caches them per type,
 * then builds per-host instances from that cache on every instantiatePlugins call. Each cached
 * plugin is searched by reflection for a getInstance method that accepts the given RegisterArgs;
 * its result, or the plugin itself when there is none, goes into the returned list. The
 * ignoreErrors flag decides, at both stages, whether a failure is thrown or logged and skipped.
 */
package com.oracle.determinations.util.plugins;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the plugins of a type on the class path (listed in {@code META-INF/services/<type>}, as
 * for {@link ServiceLoader}) and makes instances of them for a host object. A plugin class with a
 * public {@code getInstance(SomeRegisterArgs)} method gives a new instance per host through it (a
 * null result leaves the plugin out for that host); a plugin without one is shared as found.
 */
public class PluginRegistry {

	private static final Logger LOGGER = LogManager.getLogger(PluginRegistry.class);
	private static final String GET_INSTANCE_METHOD = "getInstance";

	/**
	 * Taken from the constructing thread, so plugins are found through that thread's context
	 * loader even when instantiatePlugins runs on another.
	 */
	private final ClassLoader classLoader;
	private final Map<Class<?>, List<?>> pluginsByType = new HashMap<>();

	public PluginRegistry() {
		this.classLoader = Thread.currentThread().getContextClassLoader();
	}

	/**
	 * The first call for a type fills the cache; later calls return the cached list whatever their
	 * ignoreErrors, so a plugin skipped then stays missing.
	 */
	private synchronized <T> List<T> getPlugins(Class<T> type, boolean ignoreErrors) {
		@SuppressWarnings("unchecked")
		List<T> plugins = (List<T>) this.pluginsByType.get(type);
		if (plugins == null) {
			plugins = new ArrayList<>();
			Iterator<T> iterator = ServiceLoader.load(type, this.classLoader).iterator();
			while (true) {
				// hasNext and next both sit inside the try, as either may throw a
				// ServiceConfigurationError for a bad entry; when errors are ignored the loop
				// carries on.
				try {
					if (!iterator.hasNext()) {
						break;
					}
					plugins.add(iterator.next());
				} catch (ServiceConfigurationError e) {
					if (!ignoreErrors) {
						// Rethrown before the cache is written, so a later call loads the type
						// again.
						throw e;
					}
					LOGGER.error("Error loading plugins of type " + type.getName(), e);
				}
			}
			this.pluginsByType.put(type, plugins);
		}
		return plugins;
	}

	/**
	 * Makes the instances of every plugin of the type for the host the arguments describe.
	 *
	 * @param type the plugin type
	 * @param args the arguments for the plugins' getInstance methods
	 * @param ignoreErrors true to log and leave out a plugin that fails, false to throw
	 * @return the instances, in class path order
	 */
	public <T> List<T> instantiatePlugins(Class<T> type, RegisterArgs args, boolean ignoreErrors) {
		List<T> result = new ArrayList<>();
		for (T plugin : getPlugins(type, ignoreErrors)) {
			try {
				Method getInstance = findGetInstance(plugin.getClass(), type, args);
				// A plugin without a matching getInstance is added itself, the same object for
				// every host.
				Object instance = getInstance != null ? getInstance.invoke(plugin, args) : plugin;
				if (instance != null) {
					result.add(type.cast(instance));
				}
			} catch (InvocationTargetException | IllegalAccessException | RuntimeException e) {
				Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
				if (!ignoreErrors) {
					throw new IllegalStateException("Plugin " + plugin.getClass().getName() + " could not be instantiated", cause);
				}
				LOGGER.error("Plugin " + plugin.getClass().getName() + " could not be instantiated - ignoring", cause);
			}
		}
		return result;
	}

	private static Method findGetInstance(Class<?> pluginClass, Class<?> type, RegisterArgs args) {
		for (Method method : pluginClass.getMethods()) {
			// The declared return type must be the plugin type or a subtype, so a getInstance
			// returning Object is not used and the plugin itself is returned instead.
			if (GET_INSTANCE_METHOD.equals(method.getName()) && method.getParameterCount() == 1
					&& method.getParameterTypes()[0].isInstance(args)
					&& type.isAssignableFrom(method.getReturnType())) {
				return method;
			}
		}
		return null;
	}
}
