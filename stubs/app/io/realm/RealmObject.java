/*
 * Stand-in for Realm's RealmObject (see Realm.java): the base of a stored record.
 */
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public void removeFromRealm() {
        realm.remove(this);
        realm = null;
    }
}
