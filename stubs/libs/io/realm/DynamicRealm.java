// Stand-in for Realm's DynamicRealm: the stored records as read from the file, handed to a migration.
package io.realm;

import com.google.gson.JsonObject;

public class DynamicRealm {

    private final JsonObject mClasses;

    DynamicRealm(JsonObject classes) {
        mClasses = classes;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(mClasses);
    }
}
