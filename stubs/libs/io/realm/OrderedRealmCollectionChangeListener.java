// Stand-in for Realm's OrderedRealmCollectionChangeListener: called on the main looper when results load or change.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {

    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
