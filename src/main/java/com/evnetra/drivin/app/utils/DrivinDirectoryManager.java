/*
 * Clears stale content from a folder under the public Pictures directory. Subfolders named as a
 * yyyy-MM-dd date older than the keep window are deleted with their contents. Subfolders with any
 * other name are deleted too, and loose files are removed outright. The no-argument form applies
 * this to the .drivin folder.
 */
package com.evnetra.drivin.app.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DrivinDirectoryManager {

    public static final String DRIVIN_DIR = "/.drivin";
    public static final long DAYS_TO_KEEP_FILES = 1;

    /**
     * The millisecond gap is truncated to whole days, so 47 hours gives 1, and a later d1 gives a
     * negative count.
     */
    public static long getDifferenceDays(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    public static boolean isDirectoryToBeDeleted(File currentDirectory) {
        String directoryName = currentDirectory.getName();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date directoryDate;
        try {
            directoryDate = sdf.parse(directoryName);
        } catch (ParseException e) {
            return true; // Entries not named in the required date format are deleted
        }

        Date currentDate = Calendar.getInstance().getTime();

        // The parsed date is midnight of the named day. With a keep window of 1, yesterday's
        // folder is 24 to 48 hours old and gives 1, so it stays. A folder from two days back gives
        // 2 and is deleted.
        return getDifferenceDays(directoryDate, currentDate) > DAYS_TO_KEEP_FILES;
    }

    public static void deleteOldPictures(String pictureDirectory) {

        File imageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + pictureDirectory);


        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted.
        File[] fileToKeep = imageDir.listFiles();

        if (fileToKeep == null) {
            return;
        }

        for (File currentDirectory : fileToKeep) {

            if (currentDirectory.isDirectory()) {
                if (isDirectoryToBeDeleted(currentDirectory)) {
                    deleteRecursive(currentDirectory);
                    Log.d("Deleted", "Directory: " + currentDirectory.getName());
                }

            } else if (currentDirectory.exists() && currentDirectory.delete()) {
                Log.d("Deleted", "FileName: " + currentDirectory.getName());
            }
        }

    }

    public static void deleteOldPictures() {
        deleteOldPictures(DRIVIN_DIR);
    }

}
