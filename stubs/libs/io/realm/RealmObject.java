// Stand-in for Realm's RealmObject: base of the stored model classes; a stored instance knows its store.
package io.realm;

public abstract class RealmObject {

    transient RealmStore mStore;

    public final void deleteFromRealm() {
        mStore.delete(this);
    }
}
