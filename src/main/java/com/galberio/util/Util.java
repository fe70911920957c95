package com.galberio.util;

/**
 * Small helpers.
 */
public class Util {
	/**
	 * @param obj An object.
	 * @return The name of its class without the package.
	 */
	public static String className(Object obj) {
		String name = obj.getClass().getName();
		// With no package, lastIndexOf gives -1 and the whole name stays. For a nested class the
		// name keeps Outer$Inner.
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
