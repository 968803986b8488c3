/*
 * Fills a builder from a JSONObject by reflection. deserialise looks at the builder's own public
 * fluent setters, derives a JSON key from each name with keyFromMethodName, and calls the setter
 * with the value stored under that key. Setters whose key is absent are never called, so the
 * builder's defaults stand for missing keys, and a value the setter rejects is skipped silently.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal class to implement simple reflection based deserialisation onto a builder bean.
 * The application should not need to access this class directly.
 */
public class JSONSerialiser {

    static void deserialise(Object builderBean, JSONObject data) {
        Class<?> klass = builderBean.getClass();
        // getDeclaredMethods returns only methods declared on the builder class itself, so setters
        // inherited from a superclass are not considered.
        Method[] methods = klass.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            try {
                Method method = methods[i];
                int modifiers = method.getModifiers();
                // Only public instance methods returning the builder's own class count as setters,
                // which excludes build() and other helpers.
                if (!Modifier.isPublic(modifiers) ||
                    Modifier.isStatic(modifiers) ||
                    method.isSynthetic() ||
                    method.getReturnType() != klass)
                {
                    continue;
                }

                String name = method.getName();
                String key = keyFromMethodName(name);
                if (key == null ||
                    !data.has(key) ||
                    method.getParameterTypes().length != 1)
                {
                    continue;
                }

                // The JSON value is passed as stored; if its type does not fit the parameter, the
                // reflective call throws and the catch drops it, leaving that field at its
                // default.
                method.invoke(builderBean, new Object[]{data.get(key)});

            } catch (Exception ignored) {
                /*
                 * Setters do nothing when they encounter unexpected arguments
                 */
            }
        }
    }

    /**
     * Returns null if the pattern does not match
     */
    static String keyFromMethodName(String methodName) {
        // Strips set and lower-cases the next letter unless the first two letters after set are
        // both upper case: setProductFamily gives productFamily, setX gives x, and
        // setIPForwarderPropertyFile gives IPForwarderPropertyFile.
        int methodLen = methodName.length();

        if (methodLen <= 3) {
            return null;
        }

        if (!methodName.startsWith("set")) {
            return null;
        }

        if ("getClass".equals(methodName) || "getDeclaringClass".equals(methodName)) {
            return null;
        }

        int keyLen = methodLen-3;
        StringBuilder key = new StringBuilder(keyLen);
        key.append(methodName, 3, methodLen);
        // Names such as settings or setup stop here because the character after set is not upper
        // case.
        if (!Character.isUpperCase(key.charAt(0))) {
            return null;
        }

        if (keyLen == 1 || !Character.isUpperCase(key.charAt(1))) {
            key.setCharAt(0, Character.toLowerCase(key.charAt(0)));
        }
        return key.toString();
    }

    /**
     * Each element is read with getString, so the list keeps the array's order.
     */
    static List<String> parseJSONStringArray(JSONArray items) {
        ArrayList<String> result = new ArrayList<>();
        for (int idx = 0; idx < items.length(); idx++) {
            result.add(items.getString(idx));
        }
        return result;
    }
}
