/*
 * Reads field values from objects by reflection, searching the object's class and then each
 * superclass. findViewFieldValue treats two lists as parallel by index: entry i pairs a class name
 * (null meaning any class) with a field name. The first entry whose class matches the view's exact
 * runtime class is read and cast, and its value is returned. Any exception is swallowed and the
 * next entry is tried.
 */
package com.cyvazo.sdk.smartlook.settings;

import android.support.annotation.Nullable;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

public abstract class ViewFieldReader {

    /**
     * The private constructor on an abstract class keeps the type purely static.
     */
    private ViewFieldReader() {
    }

    @Nullable
    static <T> T findViewFieldValue(View view, List<String> checkViewWithClass, List<String> checkViewFields, Class<T> clazz) {
        for (int i = 0; i < checkViewWithClass.size(); i++) {
            try {
                // Matching uses the exact runtime class, so subclasses of a listed class do not
                // match. For example, class names [null] with field names ["mText"] read mText
                // from any view. An unknown class name makes Class.forName throw, which skips that
                // entry.
                if (checkViewWithClass.get(i) == null || view.getClass() == Class.forName(checkViewWithClass.get(i))) {
                    // A failed field lookup or a failed cast moves on to the next entry. A field
                    // holding null returns null at once, without trying later entries.
                    return clazz.cast(getFieldValue(checkViewFields.get(i), view));
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public static Object getFieldValue(String fieldName, Object object) throws NoSuchFieldException, IllegalAccessException {
        return readFieldValue(fieldName, object);
    }

    private static Object readFieldValue(String fieldName, Object object) throws NoSuchFieldException, IllegalAccessException {
        Field field = findDeclaredField(fieldName, object.getClass());
        // setAccessible lets private fields be read.
        field.setAccessible(true);
        return field.get(object);
    }

    private static Field findDeclaredField(String fieldName, Class objectClass) throws NoSuchFieldException {
        Class currentClass = objectClass;
        // The search stops before Object and takes the first match nearest the runtime class, so a
        // subclass field hides a superclass field of the same name.
        while (currentClass != Object.class) {
            for (Field field : currentClass.getDeclaredFields()) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found for class " + objectClass);
    }
}
