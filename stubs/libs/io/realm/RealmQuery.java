// Stand-in for Realm's RealmQuery: conditions on fields matched by name, all of which must hold.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    final Realm mRealm;
    private final Class<E> mClass;
    private final List<Predicate<Object>> mConditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        final Field field = RealmStore.field(mClass, fieldName);
        mConditions.add(object -> Objects.equals(RealmStore.get(field, object), value));
        return this;
    }

    public RealmQuery<E> between(String fieldName, int from, int to) {
        final Field field = RealmStore.field(mClass, fieldName);
        mConditions.add(object -> {
            long value = ((Number) RealmStore.get(field, object)).longValue();
            return value >= from && value <= to;
        });
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(this);
        results.load();
        mRealm.mResults.add(results);
        return results;
    }

    /**
     * The results stay empty until the main looper loads them and calls their listeners with a
     * null change set.
     */
    public RealmResults<E> findAllAsync() {
        final RealmResults<E> results = new RealmResults<>(this);
        mRealm.mResults.add(results);
        // Loads on the main looper whatever thread called, whereas Realm delivers async results on
        // the calling thread's looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            results.load();
            results.notifyListeners(null);
        });
        return results;
    }

    public E findFirst() {
        List<E> rows = find();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<E> find() {
        List<E> rows = new ArrayList<>();
        for (RealmObject object : mRealm.mStore.objects(mClass)) {
            boolean matches = true;
            for (Predicate<Object> condition : mConditions) {
                matches &= condition.test(object);
            }
            if (matches) {
                rows.add(mClass.cast(object));
            }
        }
        return rows;
    }
}
