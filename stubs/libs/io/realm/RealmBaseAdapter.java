// Stand-in for Realm's RealmBaseAdapter (android-adapters): a list adapter over a Realm collection that redraws when the results change.
package io.realm;

import android.database.DataSetObserver;
import android.widget.BaseAdapter;

/**
 * Unlike Realm's adapter, which rejects unmanaged data and adds its listener in the constructor,
 * this stub accepts any list and listens only while observers register.
 */
public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {

    protected OrderedRealmCollection<T> adapterData;
    private final OrderedRealmCollectionChangeListener<RealmResults<T>> mListener = (results, changeSet) -> notifyDataSetChanged();

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        adapterData = data;
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (adapterData instanceof RealmResults) {
            ((RealmResults<T>) adapterData).addChangeListener(mListener);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (adapterData instanceof RealmResults) {
            ((RealmResults<T>) adapterData).removeChangeListener(mListener);
        }
    }
}
