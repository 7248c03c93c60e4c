// Stand-in for Realm's storage core: the stored objects of one configuration, written to its file as JSON at each commit.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

class RealmStore {

    private static final Gson GSON = new Gson();
    /**
     * Every notification gives listeners this one change set, whatever rows were inserted, deleted
     * or changed. Realm builds a new change set for each notification, listing the indices of
     * those insertions, deletions and changes.
     */
    private static final OrderedCollectionChangeSet CHANGED = new OrderedCollectionChangeSet() {
    };

    final List<Realm> mOpen = new ArrayList<>();
    private final Map<Class<?>, List<RealmObject>> mObjects = new LinkedHashMap<>();
    private final File mFile;
    private final long mVersion;
    // The last commit: the objects of each class and each object's record.
    private Map<Class<?>, List<RealmObject>> mCommitted = new LinkedHashMap<>();
    private Map<RealmObject, String> mSaved = new IdentityHashMap<>();

    RealmStore(RealmConfiguration configuration) {
        mFile = new File(configuration.mDirectory, configuration.mName);
        mVersion = configuration.mSchemaVersion;
        if (mFile.exists()) {
            load(configuration.mMigration);
        }
    }

    private void load(RealmMigration migration) {
        JsonObject root;
        try {
            root = GSON.fromJson(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JsonObject classes = root.getAsJsonObject("classes");
        long version = root.get("version").getAsLong();
        // A file whose stored version is above the configured one still loads here without error.
        // The save at the end of load then writes it back under the configured version. Realm
        // refuses to open a file whose schema version is higher than the configuration's.
        if (version < mVersion && migration != null) {
            migration.migrate(new DynamicRealm(classes), version, mVersion);
        }
        Map<Class<?>, JsonArray> records = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : classes.entrySet()) {
            try {
                records.put(Class.forName(entry.getKey()), entry.getValue().getAsJsonArray());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Map.Entry<Class<?>, JsonArray> entry : records.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                add((RealmObject) newInstance(entry.getKey()));
            }
        }
        for (Map.Entry<Class<?>, JsonArray> entry : records.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                fill(objects(entry.getKey()).get(i), entry.getValue().get(i).getAsJsonObject());
            }
        }
        save();
    }

    List<RealmObject> objects(Class<?> type) {
        List<RealmObject> list = mObjects.get(type);
        return list != null ? list : Collections.<RealmObject>emptyList();
    }

    void add(RealmObject object) {
        List<RealmObject> list = mObjects.get(object.getClass());
        if (list == null) {
            list = new ArrayList<>();
            mObjects.put(object.getClass(), list);
        }
        list.add(object);
        object.mStore = this;
    }

    void replace(RealmObject stored, RealmObject object) {
        List<RealmObject> list = mObjects.get(stored.getClass());
        list.set(list.indexOf(stored), object);
        stored.mStore = null;
        object.mStore = this;
    }

    /**
     * Removes the object and unlinks it from every stored list.
     */
    void delete(RealmObject object) {
        if (!objects(object.getClass()).remove(object)) {
            return;
        }
        object.mStore = null;
        for (List<RealmObject> list : mObjects.values()) {
            for (RealmObject stored : list) {
                for (Field field : fields(stored.getClass())) {
                    Object value = get(field, stored);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(item -> item == object);
                    }
                }
            }
        }
    }

    RealmObject findByKey(RealmObject object) {
        Field key = primaryKey(object.getClass());
        if (key == null) {
            return null;
        }
        for (RealmObject stored : objects(object.getClass())) {
            if (Objects.equals(get(key, stored), get(key, object))) {
                return stored;
            }
        }
        return null;
    }

    /**
     * Saves, then brings the open results up to date on the main looper: all of them first, then
     * the listeners of those that changed.
     */
    void commit() {
        final Set<RealmObject> changed = save();
        // The results of every open Realm are refreshed, and their listeners called, on the main
        // looper. This holds whichever thread committed and whichever thread opened each Realm.
        // Realm delivers each Realm's notifications on the looper thread of that Realm.
        new Handler(Looper.getMainLooper()).post(() -> {
            List<RealmResults<?>> touched = new ArrayList<>();
            for (Realm realm : new ArrayList<>(mOpen)) {
                for (RealmResults<?> results : realm.mResults) {
                    if (results.refresh(changed)) {
                        touched.add(results);
                    }
                }
            }
            for (RealmResults<?> results : touched) {
                results.notifyListeners(CHANGED);
            }
        });
    }

    /**
     * Puts back the objects and field values of the last commit.
     */
    void rollback() {
        for (List<RealmObject> list : mObjects.values()) {
            for (RealmObject object : list) {
                object.mStore = null;
            }
        }
        mObjects.clear();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : mCommitted.entrySet()) {
            for (RealmObject object : entry.getValue()) {
                add(object);
            }
        }
        for (List<RealmObject> list : mObjects.values()) {
            for (RealmObject object : list) {
                fill(object, GSON.fromJson(mSaved.get(object), JsonObject.class));
            }
        }
    }

    /**
     * Gives each stored object lists of its own, writes the file and returns the objects whose
     * record differs from the last commit.
     */
    private Set<RealmObject> save() {
        Map<RealmObject, String> saved = new IdentityHashMap<>();
        Map<Class<?>, List<RealmObject>> committed = new LinkedHashMap<>();
        JsonObject classes = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : mObjects.entrySet()) {
            JsonArray records = new JsonArray();
            for (RealmObject object : entry.getValue()) {
                JsonObject record = new JsonObject();
                for (Field field : fields(object.getClass())) {
                    Object value = get(field, object);
                    if (RealmList.class.isAssignableFrom(field.getType())) {
                        RealmList<Object> list = value == null ? new RealmList<>() : new RealmList<>((RealmList<?>) value);
                        set(field, object, list);
                        JsonArray items = new JsonArray();
                        for (Object item : list) {
                            if (!(item instanceof RealmObject)) {
                                items.add(GSON.toJsonTree(item));
                            } else if (objects(item.getClass()).contains(item)) {
                                items.add(objects(item.getClass()).indexOf(item));
                            }
                        }
                        record.add(field.getName(), items);
                    } else {
                        record.add(field.getName(), GSON.toJsonTree(value));
                    }
                }
                records.add(record);
                saved.put(object, record.toString());
            }
            classes.add(entry.getKey().getName(), records);
            committed.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        JsonObject root = new JsonObject();
        root.addProperty("version", mVersion);
        root.add("classes", classes);
        try {
            Files.write(mFile.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Set<RealmObject> changed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<RealmObject, String> entry : saved.entrySet()) {
            if (!entry.getValue().equals(mSaved.get(entry.getKey()))) {
                changed.add(entry.getKey());
            }
        }
        mSaved = saved;
        mCommitted = committed;
        return changed;
    }

    private void fill(RealmObject object, JsonObject record) {
        for (Field field : fields(object.getClass())) {
            JsonElement value = record.get(field.getName());
            if (value == null) {
                continue;
            }
            if (RealmList.class.isAssignableFrom(field.getType())) {
                Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                RealmList<Object> list = new RealmList<>();
                for (JsonElement item : value.getAsJsonArray()) {
                    list.add(RealmObject.class.isAssignableFrom(type) ? objects(type).get(item.getAsInt()) : GSON.fromJson(item, type));
                }
                set(field, object, list);
            } else {
                set(field, object, GSON.fromJson(value, field.getGenericType()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        E copy = (E) newInstance(object.getClass());
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (RealmList.class.isAssignableFrom(field.getType())) {
                RealmList<Object> list = new RealmList<>();
                if (value != null) {
                    for (Object item : (RealmList<?>) value) {
                        list.add(item instanceof RealmObject ? copy(item) : item);
                    }
                }
                value = list;
            }
            set(field, copy, value);
        }
        return copy;
    }

    static <E> E newInstance(Class<E> type) {
        try {
            java.lang.reflect.Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Fields marked with Realm's @Ignore pass this filter, so they are saved, restored
                // and copied like the rest. Realm does not store such fields.
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
