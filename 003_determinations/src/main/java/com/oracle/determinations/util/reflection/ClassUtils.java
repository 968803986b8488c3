/*
 * Cuts the package prefix from a binary class name and turns '$' into '.'.
 */
package com.oracle.determinations.util.reflection;

/**
 * Class name helpers.
 */
public final class ClassUtils {

	private ClassUtils() {
		// static methods only
	}

	/**
	 * @return the class name without its package; a nested class keeps its enclosing class, as in
	 *         "Outer.Inner"
	 */
	public static String getShortClassName(Class<?> cls) {
		String name = cls.getName();
		String packageName = cls.getPackageName();
		if (!packageName.isEmpty()) {
			// The extra character is the dot after the package: a.b.Outer$Inner gives Outer$Inner,
			// then Outer.Inner; a class in no package keeps its whole name.
			name = name.substring(packageName.length() + 1);
		}
		return name.replace('$', '.');
	}
}
