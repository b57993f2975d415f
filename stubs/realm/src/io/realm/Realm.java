package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the Realm object store, whose native library cannot load here. It keeps the stored
 * objects in memory for the life of the process and offers only what the app's code calls:
 * getDefaultInstance(), where(...).equalTo(...).findAll()/findFirst(), RealmResults.sort(...),
 * close(), and executeTransaction/copyToRealm to store objects.
 */
public class Realm {
    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();
    private static final Realm DEFAULT = new Realm();

    public interface Transaction {
        void execute(Realm realm);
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

    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (STORE) {
            STORE.computeIfAbsent(object.getClass(), type -> new ArrayList<>()).add(object);
        }
        return object;
    }

    /** Instances share one store, so closing one leaves the data in place. */
    public void close() {
    }
}
