/*
 * Stand-in for Realm's RealmResults (see Realm.java): the records a query found.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Its list never follows later writes, unlike Realm's live results.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> list;

    RealmResults(List<E> list) {
        this.list = list;
    }

    @Override
    public E get(int location) {
        return list.get(location);
    }

    @Override
    public int size() {
        return list.size();
    }

    @SuppressWarnings("unchecked")
    public void sort(final String fieldName, boolean sortAscending) {
        Comparator<E> byField = new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                return ((Comparable<Object>) Realm.valueOf(a, fieldName)).compareTo(Realm.valueOf(b, fieldName));
            }
        };
        Collections.sort(list, sortAscending ? byField : Collections.reverseOrder(byField));
    }
}
