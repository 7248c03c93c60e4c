// Stand-in for Realm's RealmSchema: the stored classes by simple name.
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class RealmSchema {

    private final JsonObject mClasses;

    RealmSchema(JsonObject classes) {
        mClasses = classes;
    }

    public RealmObjectSchema get(String className) {
        for (Map.Entry<String, JsonElement> entry : mClasses.entrySet()) {
            String name = entry.getKey();
            if (name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1).equals(className)) {
                return new RealmObjectSchema(entry.getValue().getAsJsonArray());
            }
        }
        return null;
    }
}
