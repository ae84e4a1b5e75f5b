// Part of the Firebase Realtime Database stand-in (com.google.firebase.database): turns the app's
// objects into the store's values (maps, lists, strings, numbers, booleans) through their public
// getters and fields, and back through a no-argument constructor and setters or fields.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {

    private ValueMapper() {
    }

    /** The store's value of an object; null, an empty map or an empty list store nothing. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // An enum is stored by toString here, while the real client stores its name(). The two
        // differ when toString is overridden, and such a value may then fail Enum.valueOf on the
        // way back.
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) {
                    // Non-string keys are turned into strings here. The real client refuses to
                    // serialise maps whose keys are not strings.
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toTree(item));
            }
            return list.isEmpty() ? null : list;
        }
        Map<String, Object> bean = new TreeMap<>();
        for (Method method : value.getClass().getMethods()) {
            String property = propertyOfGetter(method);
            if (property != null) {
                putIfPresent(bean, property, invoke(method, value));
            }
        }
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !bean.containsKey(field.getName())) {
                putIfPresent(bean, field.getName(), get(field, value));
            }
        }
        return bean.isEmpty() ? null : bean;
    }

    @SuppressWarnings("unchecked")
    static <T> T toObject(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class || type.isInstance(value) && !(value instanceof Map) && !(value instanceof List)) {
            return (T) copy(value);
        }
        // Any stored value becomes a String here, so 42 gives "42". The real client throws when
        // the stored value is not already a string.
        if (type == String.class) {
            return (T) String.valueOf(value);
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class || type == long.class) {
                return (T) Long.valueOf(number.longValue());
            } else if (type == Integer.class || type == int.class) {
                return (T) Integer.valueOf(number.intValue());
            } else if (type == Double.class || type == double.class) {
                return (T) Double.valueOf(number.doubleValue());
            } else if (type == Float.class || type == float.class) {
                return (T) Float.valueOf(number.floatValue());
            } else if (type == Short.class || type == short.class) {
                return (T) Short.valueOf(number.shortValue());
            } else if (type == Byte.class || type == byte.class) {
                return (T) Byte.valueOf(number.byteValue());
            }
        }
        if ((type == Boolean.class || type == boolean.class) && value instanceof Boolean) {
            return (T) value;
        }
        if (type.isEnum() && value instanceof String) {
            return (T) Enum.valueOf((Class<? extends Enum>) type, (String) value);
        }
        if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
            return (T) copy(value);
        }
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " to " + type.getName());
        }
        T bean = newInstance(type);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            set(bean, (String) entry.getKey(), entry.getValue());
        }
        return bean;
    }

    /** A deep copy, so a snapshot does not change with the store. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }

    static boolean deepEquals(Object a, Object b) {
        if (a instanceof Map && b instanceof Map) {
            // Query results keep their order, so the order counts too.
            return new ArrayList<>(((Map<?, ?>) a).keySet()).equals(new ArrayList<>(((Map<?, ?>) b).keySet()))
                    && a.equals(b);
        }
        return a == null ? b == null : a.equals(b);
    }

    /** The store's order: nothing, false, true, numbers, strings, then objects. */
    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (Boolean.FALSE.equals(value)) {
            return 1;
        } else if (Boolean.TRUE.equals(value)) {
            return 2;
        } else if (value instanceof Number) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        }
        return 5;
    }

    private static String propertyOfGetter(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
            return decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String name) {
        return name.substring(0, 1).toLowerCase(Locale.US) + name.substring(1);
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) {
            map.put(key, tree);
        }
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + type.getName() + " needs a constructor with no arguments");
        }
    }

    private static void set(Object bean, String property, Object value) {
        String setterName = "set" + property.substring(0, 1).toUpperCase(Locale.US) + property.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                try {
                    method.invoke(bean, toObject(value, method.getParameterTypes()[0]));
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Can't set " + property + ": " + e);
                }
            }
        }
        // Any declared field is set here, private ones included through setAccessible. The real
        // client fills only public fields and setters, and this stub's own toTree likewise reads
        // only public fields.
        for (Class<?> type = bean.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(property);
                if (Modifier.isStatic(field.getModifiers())) {
                    return;
                }
                field.setAccessible(true);
                field.set(bean, toObject(value, field.getType()));
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Can't set " + property + ": " + e);
            }
        }
    }

    private static Object invoke(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't read " + method.getName() + ": " + e);
        }
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Can't read " + field.getName() + ": " + e);
        }
    }
}
