package com.evnetra.drivin.app.model.entities;

import android.content.ContentValues;

/**
 * A row that Database.insert can write: its column values and the table they go to.
 */
public interface Entity {

    ContentValues getContentValues();

    String getTable();
}
