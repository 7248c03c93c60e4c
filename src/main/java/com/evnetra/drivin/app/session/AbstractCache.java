/*
 * Persists Java-serialized objects to files for subclass caches. Reads run synchronously on the
 * caller's thread, while writes and deletes are queued onto one background thread shared by every
 * subclass. Subclasses choose the file and cast the loaded object back to the type they expect.
 */
package com.evnetra.drivin.app.session;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractCache {

    protected static final String TAG = "Drivin Cache";

    /**
     * Static, so all caches share one worker thread. Queued saves run one at a time in the order
     * they were submitted, and a later save to the same file overwrites an earlier one.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor();

    @WorkerThread
    protected Object load(File cacheFile) {
        // Stays null and is returned as null when the file is missing, unreadable or cannot be
        // deserialized, because every exception is caught and only logged.
        Object object = null;

        try {
            FileInputStream fis = new FileInputStream(cacheFile);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                object = ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
        } catch (Exception ex) {
            Log.i(TAG, "Failed to open file: " + cacheFile.getAbsolutePath());
        }
        return object;
    }

    /**
     * Writes the object on a background thread; a null object deletes the file.
     */
    protected void save(@Nullable final Serializable object, final File filePath) {
        // Each call is queued on a shared background thread, so the write or delete may still be running after save
        // returns.
        Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                if (object != null) {
                    try {
                        FileOutputStream fos = new FileOutputStream(filePath);
                        try {
                            ObjectOutputStream oos = new ObjectOutputStream(fos);
                            oos.writeObject(object);
                            oos.close();
                        } finally {
                            fos.close();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // A null object clears the entry. The delete result is ignored, so a file that
                    // does not exist is not treated as an error.
                    filePath.delete();
                }
            }
        };
        SAVE_EXECUTOR.execute(saveTask);
    }
}
