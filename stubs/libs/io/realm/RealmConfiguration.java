// Stand-in for Realm's RealmConfiguration: the store's file name (in the files dir given to Realm.init), schema version and migration.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final File mDirectory;
    final String mName;
    final long mSchemaVersion;
    final RealmMigration mMigration;

    private RealmConfiguration(Builder builder) {
        mDirectory = Realm.sDirectory;
        mName = builder.mName;
        mSchemaVersion = builder.mSchemaVersion;
        mMigration = builder.mMigration;
    }

    public static class Builder {

        /**
         * A builder without name() leaves the name null, whereas Realm's builder defaults it to
         * default.realm.
         */
        private String mName;
        private long mSchemaVersion;
        private RealmMigration mMigration;

        public Builder name(String filename) {
            mName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            mSchemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            mMigration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
