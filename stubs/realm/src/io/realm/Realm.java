package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the Realm object store, whose native library cannot load here. It keeps the stored
 * objects in memory for the life of the process and offers only what the app's code calls:
 * init(Context), getDefaultInstance(), where(...).equalTo(...).findAll()/findFirst(), RealmResults.sort(...),
 * close(), executeTransaction/copyToRealm to store objects and copyFromRealm to read one after close().
 */
public class Realm {
    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();
    private static final Realm DEFAULT = new Realm();

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The store lives in memory, so there is nothing to set up. */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (STORE) {
            List<?> stored = STORE.getOrDefault(clazz, new ArrayList<>());
            return new RealmQuery<>(new ArrayList<>((List<E>) stored));
        }
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (STORE) {
            transaction.execute(this);
        }
    }

    /**
     * Realm throws here outside a write transaction; this stub stores the object at any time.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (STORE) {
            STORE.computeIfAbsent(object.getClass(), type -> new ArrayList<>()).add(object);
        }
        return object;
    }

    /** Objects of the in-memory store stay readable after close(), so the copy is the object itself. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return object;
    }

    /** Instances share one store, so closing one leaves the data in place. */
    public void close() {
    }
}
