/*
 * Sets up the application process: crash reporting through Fabric with Crashlytics, and a default
 * Realm configuration for the "drivin.realm" file at schema version 1 with a migration step. It
 * also keeps the current chat user and room list in memory, reachable through the application
 * object.
 */
package com.evnetra.drivin.app.activities;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.pusher.chatkit.CurrentUser;
import com.pusher.chatkit.rooms.Room;

import io.fabric.sdk.android.Fabric;
import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.ArrayList;

public class MainApplication extends MultiDexApplication {

    public ArrayList<Room> getMyRooms() {
        return myRooms;
    }

    public void setMyRooms(ArrayList<Room> myRooms) {
        this.myRooms = myRooms;
    }

    public CurrentUser getmCurrentUser() {
        return mCurrentUser;
    }

    public void setmCurrentUser(CurrentUser mCurrentUser) {
        this.mCurrentUser = mCurrentUser;
    }

    /**
     * Public as well as exposed through accessors; it lives only in memory, so it is empty again
     * after the process restarts.
     */
    public ArrayList<Room> myRooms;
    private CurrentUser mCurrentUser;
    private static final String APP_ID_CHATCAMP = "YOUR_CHATCAMP_APP_ID";


    private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";

    @Override
    public void onCreate() {

        super.onCreate();
        Fabric.with(this, new Crashlytics());

        Realm.init(this);
        // Realm.init must run before this builder is used. Opening a file stored at an older
        // schema version runs Migration.migrate, so each model change needs a higher schemaVersion
        // and a matching step.
        RealmConfiguration config =
                new RealmConfiguration.Builder()
                        .name("drivin.realm")
                        .schemaVersion(1)
                        .migration(new Migration())
                        .build();
        Realm.setDefaultConfiguration(config);
    }

    private class Migration implements RealmMigration {

        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

            RealmSchema schema = realm.getSchema();

            // Version 0 -> 1: add the guides list to RetiroCxp
            if (oldVersion == 0)
            {
                // schema.get returns null when the class is not in the stored schema, so the field
                // is only added when RetiroCxp exists; for example, going from 0 to 1 adds the
                // String list "guides".
                RealmObjectSchema retiroCxp = schema.get("RetiroCxp");
                if (retiroCxp != null)
                {
                    retiroCxp.addRealmListField("guides", String.class);
                }
            }

        }
    }
}
