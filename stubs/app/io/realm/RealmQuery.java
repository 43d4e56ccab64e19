/*
 * Stand-in for Realm's RealmQuery (see Realm.java): filters the records of one class.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final List<E> found;

    RealmQuery(List<E> found) {
        this.found = found;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        for (Iterator<E> it = found.iterator(); it.hasNext(); ) {
            Object fieldValue = Realm.valueOf(it.next(), fieldName);
            if (fieldValue == null ? value != null : !fieldValue.equals(value)) {
                it.remove();
            }
        }
        return this;
    }

    /**
     * A fixed copy of the matches, unlike Realm's live, self-updating results.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<E>(new ArrayList<E>(found));
    }
}
