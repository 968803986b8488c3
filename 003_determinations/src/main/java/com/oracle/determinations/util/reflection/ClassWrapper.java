/*
 * Wraps one Class and reaches its constructor and methods through java.lang.reflect. findMethod,
 * shared by hasMethod and invokeMethod, matches by name, exact parameter types and exact return
 * type; failed reflective calls come back as ReflectionTargetWrapperException, carrying the
 * target's own exception when it threw.
 */
package com.oracle.determinations.util.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflective access to a class: instances made through its no-argument constructor and methods
 * found by name, return type and exact parameter types.
 */
public class ClassWrapper {

	private final Class<?> cls;

	public ClassWrapper(Class<?> cls) {
		if (cls == null) {
			throw new IllegalArgumentException("class cannot be null");
		}
		this.cls = cls;
	}

	/**
	 * Void.TYPE is the class that getReturnType reports for void methods, so it is the returnType
	 * to pass for them.
	 */
	public static Class<?> getVoidType() {
		return Void.TYPE;
	}

	public String getCanonicalName() {
		return this.cls.getCanonicalName();
	}

	/**
	 * Creates an instance through the public no-argument constructor.
	 *
	 * @throws ReflectionTargetWrapperException if there is no such constructor or it throws
	 */
	public Object createInstance() {
		try {
			// getConstructor finds only public constructors, so a non-public no-argument
			// constructor ends in the cannot-create exception.
			return this.cls.getConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw new ReflectionTargetWrapperException("Constructor of " + this.cls.getName() + " failed", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ReflectionTargetWrapperException("Cannot create instance of " + this.cls.getName(), e);
		}
	}

	/**
	 * @param publicOnly true to look at public methods only (declared or inherited); false to
	 *        look at methods of any access declared by the class or its superclasses
	 */
	private Method findMethod(String name, Class<?> returnType, Class<?>[] paramTypes, boolean publicOnly) {
		Method method = null;
		if (publicOnly) {
			try {
				// getMethod covers public methods, inherited ones and those of interfaces
				// included.
				method = this.cls.getMethod(name, paramTypes);
			} catch (NoSuchMethodException e) {
				return null;
			}
		} else {
			// Stops at the first class declaring the method, so the most derived declaration is
			// used; interfaces are not searched.
			for (Class<?> c = this.cls; c != null && method == null; c = c.getSuperclass()) {
				try {
					method = c.getDeclaredMethod(name, paramTypes);
				} catch (NoSuchMethodException e) {
					// try the superclass
				}
			}
		}
		// The return type must be equal, not assignable: a method returning Integer matches
		// neither int nor Object.
		return method != null && method.getReturnType().equals(returnType) ? method : null;
	}

	/**
	 * @return true if the class has the method with exactly this return type and these parameter
	 *         types
	 */
	public boolean hasMethod(String name, Class<?> returnType, Class<?>[] paramTypes, boolean publicOnly) {
		return findMethod(name, returnType, paramTypes, publicOnly) != null;
	}

	/**
	 * Calls the method on the target (null for a static method).
	 *
	 * @return what the method returned; null for a void method
	 * @throws IllegalArgumentException if the class has no such method
	 * @throws ReflectionTargetWrapperException if the call fails; when the method itself threw,
	 *         that exception is the cause
	 */
	public Object invokeMethod(Object target, String name, Class<?> returnType, Class<?>[] paramTypes, Object[] args,
			boolean publicOnly) {
		Method method = findMethod(name, returnType, paramTypes, publicOnly);
		if (method == null) {
			throw new IllegalArgumentException("No method " + returnType.getName() + ' ' + name + " in " + this.cls.getName());
		}
		try {
			// Access is opened only for non-public methods found through the non-public search.
			if (!publicOnly && !Modifier.isPublic(method.getModifiers())) {
				method.setAccessible(true);
			}
			// A primitive result comes back boxed. An IllegalArgumentException for wrong arguments
			// is not caught here and reaches the caller as it is.
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw new ReflectionTargetWrapperException("Method " + name + " of " + this.cls.getName() + " failed", e.getCause());
		} catch (IllegalAccessException e) {
			throw new ReflectionTargetWrapperException("Cannot call method " + name + " of " + this.cls.getName(), e);
		}
	}

	@Override
	public String toString() {
		return this.cls.getName();
	}
}
