// Stand-in for Realm's RealmResults: the rows of a query, brought up to date on the main looper after each commit.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final RealmQuery<E> mQuery;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> mListeners = new ArrayList<>();
    private List<E> mRows = new ArrayList<>();
    private boolean mLoaded;

    RealmResults(RealmQuery<E> query) {
        mQuery = query;
    }

    @Override
    public E get(int location) {
        return mRows.get(location);
    }

    @Override
    public int size() {
        return mRows.size();
    }

    /**
     * A null listener is added here without any check, while Realm throws IllegalArgumentException
     * when the listener is null.
     */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        mListeners.remove(listener);
    }

    public boolean deleteAllFromRealm() {
        for (E row : mRows) {
            if (row.mStore != null) {
                row.mStore.delete(row);
            }
        }
        return !mRows.isEmpty();
    }

    public void load() {
        mRows = mQuery.find();
        mLoaded = true;
    }

    /**
     * Re-runs the query; true when rows came, went or were changed by the last commit.
     */
    boolean refresh(Set<RealmObject> changed) {
        if (!mLoaded) {
            return false;
        }
        List<E> rows = mQuery.find();
        boolean touched = !rows.equals(mRows);
        for (E row : rows) {
            touched |= changed.contains(row);
        }
        mRows = rows;
        return touched;
    }

    void notifyListeners(OrderedCollectionChangeSet changeSet) {
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : new ArrayList<>(mListeners)) {
            listener.onChange(this, changeSet);
        }
    }
}
