/*
 * Filters a copy of one class's objects taken at where(), so unlike Realm's live, auto-updating
 * results, writes made later never appear here.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * STAND-IN for Realm's query builder (see Realm.java): filters the stored objects of one class by
 * field values.
 */
public class RealmQuery<E> {
    private final List<E> candidates;

    RealmQuery(List<E> candidates) {
        this.candidates = candidates;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> matching = new ArrayList<>();
        for (E item : candidates) {
            if (Objects.equals(value(item, fieldName), value)) matching.add(item);
        }
        return new RealmQuery<>(matching);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(new ArrayList<>(candidates));
    }

    public E findFirst() {
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    static Object value(Object item, String fieldName) {
        for (Class<?> type = item.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(item);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field '" + fieldName + "' in " + item.getClass().getName());
    }
}
