package io.realm;

/**
 * STAND-IN for Realm's model base class (see Realm.java): stored objects extend it. Fields are
 * read by name for queries and sorting.
 */
public abstract class RealmObject {
}
