/*
 * Calls static methods by name through reflection for the expression engine. A shared registry
 * maps class name to lowercased method name, and to any @CallName id, and then to the overloads
 * found by buildMethodMap. call fills the registry lazily and always makes sure FunctionUtil is
 * loaded. It then picks the class and the first overload whose arity and argument types fit, with
 * a single List parameter that receives all arguments as the fallback. Reflection failures are
 * wrapped in RuntimeException.
 */
package com.dc.bicenter.expression;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MethodCaller {

    /**
     * Insertion-ordered, so classes are searched in the order they were registered.
     */
    private static Map<String, Map<String, List<Method>>> methods = new LinkedHashMap<String, Map<String, List<Method>>>();

    /**
     * Searches every registered class for the method.
     */
    public static Object call(String method, Object... args) {
        return call(null, method, args);
    }

    public static Object call(String className, String method, Object... args) {
    	if(!methods.containsKey("com.dc.bicenter.expression.FunctionUtil")) {
    		buildMethodMap("com.dc.bicenter.expression.FunctionUtil");
    	}
        if (className == null || className.trim().length() <= 0) {
            // The loop does not stop at the first hit, so when several classes define the name,
            // the last one registered is used.
            for (String clsName : methods.keySet()) {
                if (methods.get(clsName).containsKey(method.toLowerCase())) {
                    className = clsName;
                }
            }
            if (className == null || className.trim().length() <= 0) {
                throw new RuntimeException(String.format("未注册方法： %s !", method));
            }
        } else if (!methods.containsKey(className)) {
            buildMethodMap(className);
        }
        try {
            List<Method> ms = methods.get(className).get(method.toLowerCase());
            if (ms == null) {
                throw new RuntimeException(method + " 未定义！");
            }
            for (Method me : ms) {
                Class<?>[] ptypes = me.getParameterTypes();
                // First pass: takes the first overload with matching arity whose parameter types
                // accept each non-null argument; a null argument fits any parameter type.
                if (ptypes.length == args.length) {
                    boolean match = true;
                    for (int i = 0; i < args.length; i++) {
                        if (args[i] != null) {
                            if (!ptypes[i].isInstance(args[i])) {
                                match = false;
                                break;
                            }
                        }
                    }
                    if (match) {
                        return me.invoke(null, args);
                    }
                }
            }
            // 找带可变参数的
            for (Method me : ms) {
                Class<?>[] ptypes = me.getParameterTypes();
                // Second pass: a one-parameter method whose type name contains "List" receives all
                // arguments as one list, so call("sum", 1, 2, 3) reaches FunctionUtil.sum with [1,
                // 2, 3]. With no arguments the search stops.
                if (ptypes.length == 1 && ptypes[0].getName().indexOf("List") >= 0) {
                    if (args.length >= 1) {
                        return me.invoke(null, Arrays.asList(args));
                    } else {
                        break;
                    }
                }
            }
            // No overload fits, so the error message lists the arguments, as in "min(1,a)".
            StringBuilder sb = new StringBuilder();
            sb.append(method).append("(");
            for (Object b : args) {
                sb.append(b).append(",");
            }
            sb.setLength(sb.length() - 1);
            sb.append(")");
            throw new RuntimeException(
                    String.format("试图调用静态类 %s 中， 未定义的函数：%s", className, sb));
        } catch (SecurityException e) {
            throw new RuntimeException(method + "调用失败！", e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(method + "调用失败！", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(method + "调用失败！", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(method + "调用失败！", e);
        }
    }

    /**
     * Registers the class eagerly under its canonical name; a class already present is not
     * rebuilt.
     */
    public static void registerClass(Class clazz) {
        buildMethodMap(clazz.getCanonicalName());
    }

    /**
     * Synchronized so that two threads cannot build entries at once. The entry is stored before
     * scanning, and getDeclaredMethods also returns non-public methods. A class that cannot be
     * found is rethrown as RuntimeException.
     */
    private static synchronized void buildMethodMap(String className) {
        if (methods.containsKey(className)) {
            return;
        }
        Map<String, List<Method>> classMethods = new HashMap<String, List<Method>>();
        methods.put(className, classMethods);
        try {
            Method[] ms = Class.forName(className).getDeclaredMethods();
            for (Method m : ms) {
                String methodName = m.getName().toLowerCase();
                if (!classMethods.containsKey(methodName)) {
                    classMethods.put(methodName, new ArrayList<Method>());
                }
                classMethods.get(methodName).add(m);
                CallName cn = m.getAnnotation(CallName.class);
                if (cn != null) {
                    methodName = cn.id().toLowerCase();
                    if (!classMethods.containsKey(methodName)) {
                        classMethods.put(methodName, new ArrayList<Method>());
                    }
                    classMethods.get(methodName).add(m);
                }
            }
        } catch (SecurityException e) {
            throw e;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("", e);
        }
    }
}
