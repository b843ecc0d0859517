// Stand-in for the maker's servlet framework (pyramid): the process-wide context and settings.
package com.fenmedor.pyramid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Global {
	private static ServletObjectContext context;
	private static final Map<String, Object> settings = new ConcurrentHashMap<String, Object>();

	public static ServletObjectContext getContext() {
		return context;
	}

	public static void setContext(ServletObjectContext ctx) {
		context = ctx;
	}

	public static Object get(String name) {
		return settings.get(name);
	}

	public static void put(String name, Object value) {
		settings.put(name, value);
	}
}
