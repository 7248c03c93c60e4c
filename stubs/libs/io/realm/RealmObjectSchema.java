// Stand-in for Realm's RealmObjectSchema: changes the stored records of one class.
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class RealmObjectSchema {

    private final JsonArray mRecords;

    RealmObjectSchema(JsonArray records) {
        mRecords = records;
    }

    /**
     * Ignores primitiveType and skips records that already have the field, where Realm would
     * throw.
     */
    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        for (JsonElement record : mRecords) {
            JsonObject object = record.getAsJsonObject();
            if (!object.has(fieldName)) {
                object.add(fieldName, new JsonArray());
            }
        }
        return this;
    }
}
