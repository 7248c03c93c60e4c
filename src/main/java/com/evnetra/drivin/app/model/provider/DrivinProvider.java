/*
 * Exposes the location, accel and rotation tables through a ContentProvider, reading and deleting
 * rows in the app's Database. onCreate must run first: it gets the database and builds the
 * UriMatcher that query, getType and delete all use to turn a URI into a table. Only the bare
 * table paths are registered. Any other URI makes query and delete throw IllegalArgumentException
 * and makes getType throw UnsupportedOperationException.
 */
package com.evnetra.drivin.app.model.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.database.Database;

public class DrivinProvider extends ContentProvider{

    /**
     * Obtained through Database.getDatabase in onCreate. Each query or delete asks it for an
     * SQLiteDatabase.
     */
    private Database mDatabase;

    /**
     * Match codes returned by mUriMatcher. Each code selects one table in query, getType and
     * delete.
     */
    private static final int LOCATION_ALL_CODE = 100;
    private static final int ROTATION_ALL_CODE = 101;
    private static final int ACCEL_ALL_CODE = 102;

    private UriMatcher mUriMatcher;

    public DrivinProvider(){}

    @Override
    public boolean onCreate() {
        // getContext() is available here because the platform attaches the context before it calls
        // onCreate.
        mDatabase = Database.getDatabase(getContext());
        initializeUriMatcher();
        return true;
    }

    private void initializeUriMatcher(){
        // Uses the same authority resource as DrivinContract.getBaseContentUri, so URIs built by
        // the contract match here.
        String authority = getContext().getString(R.string.drivin_content_authority);

        // NO_MATCH is returned for the root and for any unregistered URI, which then falls to the
        // default branches.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        mUriMatcher.addURI(authority, DrivinContract.PATHS.LOCATION, LOCATION_ALL_CODE);
        mUriMatcher.addURI(authority, DrivinContract.PATHS.ACCEL, ACCEL_ALL_CODE);
        mUriMatcher.addURI(authority, DrivinContract.PATHS.ROTATION, ROTATION_ALL_CODE);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = mUriMatcher.match(uri);
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        SQLiteQueryBuilder selectQueryBuilder = new SQLiteQueryBuilder();

        switch (match){
            case LOCATION_ALL_CODE:
                selectQueryBuilder.setTables("location");
                break;
            case ACCEL_ALL_CODE:
                selectQueryBuilder.setTables("accel");
                break;
            case ROTATION_ALL_CODE:
                selectQueryBuilder.setTables("rotation");
                break;
            default: throw new IllegalArgumentException();
        }

        // groupBy and having are null, so rows come back ungrouped. The caller owns the returned
        // cursor and must close it.
        return selectQueryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Every registered path maps to a directory MIME type, since no single-row paths exist.
        switch (mUriMatcher.match(uri)){
            case LOCATION_ALL_CODE:
                return DrivinContract.LOCATION.CURSOR_CONTENT_TYPE;
            case ACCEL_ALL_CODE:
                return DrivinContract.ACCEL.CURSOR_CONTENT_TYPE;
            case ROTATION_ALL_CODE:
                return DrivinContract.ROTATION.CURSOR_CONTENT_TYPE;
            default: throw new UnsupportedOperationException("Unknown uri: " + uri);

        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        int match = mUriMatcher.match(uri);
        int rowsDeleted = 0;

        SQLiteDatabase db = mDatabase.getReadableDatabase();

        switch (match){
            case LOCATION_ALL_CODE:
                // Returns the number of rows removed. A null selection deletes every row of the
                // table.
                rowsDeleted = db.delete("location", selection, selectionArgs);
                break;

            case ACCEL_ALL_CODE:
                rowsDeleted = db.delete("accel", selection, selectionArgs);
                break;

            case ROTATION_ALL_CODE:
                rowsDeleted = db.delete("rotation", selection, selectionArgs);
                break;

            default: throw new IllegalArgumentException();
        }

        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
