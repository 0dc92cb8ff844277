// Stand-in for the Firebase Realtime Database SDK, which no registry here serves; see FirebaseDatabase.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        List<String> keys = Arrays.asList(path.split("/"));
        return new DataSnapshot(keys.get(keys.size() - 1), FirebaseDatabase.at(value, keys));
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    /** String, Boolean, Long, Double, or a Map of the children. */
    public Object getValue() {
        // Children keyed 0, 1, 2 stay a Map here, where the real SDK returns them as a List.
        return value;
    }

    /** The value itself, or a new object whose public fields are filled from the children. */
    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value)) return type.cast(value);
        // A value of another kind throws ClassCastException here; the real SDK reports failed
        // conversions as DatabaseException.
        if (!(value instanceof Map)) throw new ClassCastException(value.getClass() + " is no " + type);
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                Object child = ((Map<?, ?>) value).get(field.getName());
                if (child == null || Modifier.isStatic(field.getModifiers())) continue;
                if (field.getType() == int.class) child = ((Number) child).intValue();
                field.set(object, child);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
