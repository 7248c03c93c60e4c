// Stand-in for Realm (its native core doesn't load on the JVM): an instance opened on the in-process store of the default configuration.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    static File sDirectory;
    private static RealmConfiguration sDefaultConfiguration;
    private static final Map<String, RealmStore> sStores = new HashMap<>();

    final RealmStore mStore;
    final List<RealmResults<?>> mResults = new ArrayList<>();

    private Realm(RealmStore store) {
        mStore = store;
        store.mOpen.add(this);
    }

    /**
     * Starts from the files: stores opened before are read again from their files on next open.
     */
    public static synchronized void init(Context context) {
        sDirectory = context.getFilesDir();
        sStores.clear();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        // With no default configuration set, this throws NullPointerException, where Realm throws
        // IllegalStateException.
        RealmStore store = sStores.get(sDefaultConfiguration.mName);
        if (store == null) {
            store = new RealmStore(sDefaultConfiguration);
            sStores.put(sDefaultConfiguration.mName, store);
        }
        return new Realm(store);
    }

    public void close() {
        mStore.mOpen.remove(this);
        mResults.clear();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            mStore.rollback();
            throw e;
        }
        mStore.commit();
    }

    /**
     * The body runs at once; the callback follows on the main looper.
     */
    public void executeTransactionAsync(Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        // Realm runs the body on a background thread and calls back on the caller's looper, not
        // always on the main one.
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            executeTransaction(transaction);
            handler.post(onSuccess::onSuccess);
        } catch (final RuntimeException e) {
            handler.post(() -> onError.onError(e));
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object = RealmStore.newInstance(clazz);
        mStore.add(object);
        return object;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = RealmStore.newInstance(clazz);
        RealmStore.set(RealmStore.primaryKey(clazz), object, primaryKeyValue);
        return copyToRealm(object);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        // Keeps and returns the caller's own object, whereas Realm returns a new managed copy and
        // leaves the argument unmanaged.
        if (object.mStore != mStore) {
            if (mStore.findByKey(object) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + object);
            }
            mStore.add(object);
        }
        return object;
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object.mStore != mStore) {
            RealmObject stored = mStore.findByKey(object);
            if (stored != null) {
                mStore.replace(stored, object);
            } else {
                mStore.add(object);
            }
        }
        return object;
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(RealmStore.copy(object));
        }
        return copies;
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
