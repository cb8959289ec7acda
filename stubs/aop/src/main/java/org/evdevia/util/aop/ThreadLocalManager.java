package org.evdevia.util.aop;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's utility library: resources bound by key to the current thread.
 */
public final class ThreadLocalManager {
	private static final ThreadLocal<Map<String, Object>> resources = ThreadLocal.withInitial(HashMap::new);

	private ThreadLocalManager() {
	}

	public static void bindResource(final String key, final Object value) {
		resources.get().put(key, value);
	}

	public static void unbindResource(final String key) {
		resources.get().remove(key);
	}

	/**
	 * @return The resource bound under the key on this thread, or null.
	 */
	public static Object getResource(final String key) {
		return resources.get().get(key);
	}
}
