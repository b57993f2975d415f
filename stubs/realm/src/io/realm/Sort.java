package io.realm;

/**
 * STAND-IN for Realm's sort order (see Realm.java).
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
