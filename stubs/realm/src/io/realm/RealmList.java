package io.realm;

import java.util.ArrayList;

/**
 * STAND-IN for Realm's to-many relation (see Realm.java): a plain list of stored objects.
 */
public class RealmList<E> extends ArrayList<E> {
}
