/*
 * Manages the per-scenario cache files in a "scenarios" folder under the app's files directory,
 * each named by scenario id. One lazily made instance is shared through getCache, and
 * clearCacheOfScenariosNotInList trims the folder down to the ids in a given list.
 */
package com.evnetra.drivin.app.session;

import android.content.Context;

import com.evnetra.drivin.app.model.Scenario;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class ScenarioCache extends AbstractCache {

    private static final String SCENARIO_CACHE_FOLDER = "scenarios";
    private static final String SCENARIO_PATH_FORMAT = "scenario_%d.cache";

    private static ScenarioCache sCache = null;

    private Context mContext;

    public static synchronized ScenarioCache getCache(Context context) {
        // The Context from the first call is kept for the life of the instance; later contexts are
        // ignored.
        if (sCache == null) {
            sCache = new ScenarioCache(context);
        }
        return sCache;
    }

    public ScenarioCache(Context context) {
        mContext = context;
    }

    /**
     * Deletes every file in the scenarios folder whose name matches no listed scenario.
     */
    public void clearCacheOfScenariosNotInList(List<Scenario> scenarioList) {
        boolean isFileForDeletion;
        File deviceCacheFolder = new File(mContext.getFilesDir(), SCENARIO_CACHE_FOLDER);
        // listFiles gives null when the folder is missing or unreadable, and then nothing is
        // deleted.
        File[] savedFiles = deviceCacheFolder.listFiles();

        if (savedFiles != null) {
            for (File file : savedFiles) {
                isFileForDeletion = true;
                // An empty list matches no file, so every file in the folder is deleted.
                for (Scenario scenario : scenarioList) {
                    // Locale.US keeps the id in ASCII digits; for example, id 42 gives
                    // "scenario_42.cache".
                    String name = String.format(Locale.US, SCENARIO_PATH_FORMAT, scenario.getId());
                    if (file.getName().equals(name)) {
                        isFileForDeletion = false;
                        break;
                    }
                }
                if (isFileForDeletion) {
                    file.delete();
                }
            }
        }
    }
}
