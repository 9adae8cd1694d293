/*
 * Keeps a static list of featured applications, seeded with four defaults, and refreshes it on a
 * timer from the services server. startUpdateTask builds an instance carrying the app's package
 * name and schedules an UpdateFeaturedAppsTask to run at once and then at a fixed period, one day
 * unless another is given. Each run downloads the list for the current application id, language
 * and package, then downloads every icon. It swaps the shared list only when all icon futures
 * returned non-null, so callers of getFeaturedApplicationList otherwise keep the previous list.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Debug;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

public class DynamicAppUpdate {

    /**
     * Filled in order with the services base URL, application id, language and package name;
     * Locale.US keeps number formatting independent of the device locale.
     */
    private static final String REQUEST_URL = "%s/tristan/1.0/featured?application_id=%s&language=%s&platform=android&bundle_id=%s";

    /**
     * 86,400,000 ms, which fits in an int.
     */
    private static final int DEFAULT_UPDATE_TIME_INTERVAL = 1000 * 60 * 60 * 24; // 24 hours
    private static List<FeaturedApplication> featuredApplicationList = new ArrayList<>();

    /**
     * Default featured apps, used until a downloaded list replaces them.
     */
    static {
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.museum.a&hl=en", "Museum A"));
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.museum.b&hl=en", "Museum B"));
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.museum.c&hl=en", "Museum C"));
        featuredApplicationList.add(new FeaturedApplication("https://play.google.com/store/apps/details?id=com.example.museum.d&hl=en", "Museum D"));
    }

    /**
     * Returns the current list reference itself; a refresh swaps in a new list rather than
     * changing this one.
     */
    public static List<FeaturedApplication> getFeaturedApplicationList() {
        return featuredApplicationList;
    }

    private String packageName;

    public DynamicAppUpdate(Context context) {
        packageName = context.getPackageName();
    }

    /**
     * updateTime is the period in milliseconds; the first run starts at once, and each call
     * creates its own Timer thread.
     */
    public static void startUpdateTask(int updateTime) {
        DynamicAppUpdate dynamicAppUpdate = new DynamicAppUpdate(Autour.getAndroidApplication());
        UpdateFeaturedAppsTask updateFeaturedAppsTask = dynamicAppUpdate.new UpdateFeaturedAppsTask();
        new Timer().schedule(updateFeaturedAppsTask, 0, updateTime);
    }

    public static void startUpdateTask() {
        DynamicAppUpdate dynamicAppUpdate = new DynamicAppUpdate(Autour.getAndroidApplication());
        UpdateFeaturedAppsTask updateFeaturedAppsTask = dynamicAppUpdate.new UpdateFeaturedAppsTask();
        new Timer().schedule(updateFeaturedAppsTask, 0, DEFAULT_UPDATE_TIME_INTERVAL);
    }

    public class UpdateFeaturedAppsTask extends TimerTask {

        @Override
        public void run() {
            // Stays null when the download or the parse throws, which skips the icon step and
            // keeps the current list.
            List<FeaturedApplication> list = null;

            try {
                String url = String.format(Locale.US, REQUEST_URL,
                        AutourActivityBase.getConfig().getServicesURLBase(),
                        AutourActivityBase.getConfig().getApplicationId(),
                        Datastore.get_language(),
                        packageName);
                Debug.print("Start Download Featured App Update: " + url);
                File file = Autour.getFileCache().downloadFile(url, 0, 0).get();

                list = Model.objectmapper.readValue(file, Model.objectmapper.getTypeFactory().constructCollectionType(List.class, FeaturedApplication.class));
            }
            catch (Exception e) {
                TristanLogger.error(e);
            }

            if (list != null) {
                // Every icon download is requested before any result is awaited.
                List<Future<?>> futures = new ArrayList<Future<?>>(list.size());

                // Titles joined with a trailing comma, used only for the debug line.
                String downloadIcons = "";

                for (FeaturedApplication featuredApp : list) {
                    futures.add(Autour.getFileCache().downloadFile(featuredApp.icon, 0, 0));
                    downloadIcons += featuredApp.title + ",";
                }

                int numImgs = 0;
                for (Future<?> future : futures) {

                    try {
                        if (future.get() != null) {
                            ++numImgs;
                        }
                    }
                    catch (Exception e) {
                        TristanLogger.error(e);
                        // The first failed icon ends the loop, so numImgs stays below the future
                        // count and the list is not replaced.
                        break;
                    }
                }


                // only replace the list when every icon was downloaded
                if (numImgs == futures.size()) {
                    // An empty downloaded list also passes, since 0 equals 0, and replaces the
                    // current list.
                    featuredApplicationList = list;
                }

                Debug.print("Downloaded Featured Apps Names: " + downloadIcons + "Number of icons Downlaod: " + numImgs);
            }
        }

    }
}
