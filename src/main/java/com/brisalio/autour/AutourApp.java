/*
 * Application hooks for the audio guide. onInit registers the quiz and question models and the
 * stop-to-map lookup, sets the content language, starts the update task, and creates the
 * notification channel before the media controls that use it. onConfigure runs the datastore's
 * auto-purchase and then builds the word index.
 */
package com.brisalio.autour;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.DynamicAppUpdate;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.BackgroundMediaHandler;
import com.brisalio.util.NotificationUtil;

import java.util.Arrays;
import java.util.Locale;

/**
 * The audio guide's app: joins its models and lookups to the Datastore, picks the content
 * language and starts the featured-apps updates.
 */
public class AutourApp implements IAutourApp {

    private static final TourDownloader tourDownloader = new TourDownloader();
    /**
     * Null until onConfigure has run.
     */
    private static FullTextSearch fullTextSearch;

    public static TourDownloader getTourDownloader() {
        return tourDownloader;
    }

    /** The word index of the content, built when the app is configured with it. */
    public static FullTextSearch getFullTextSearch() {
        return fullTextSearch;
    }

    @Override
    public void onInit(AutourApplication application) {
        QuizModel.register();
        QuestionModel.register();
        Datastore.registerStopMapLookup();

        // The device's language when the app has content in it, else the default one.
        AutourConfig config = AutourActivityBase.getConfig();
        String deviceLanguage = Locale.getDefault().getLanguage();
        String[] supported = config.getSupportedLanguages();
        // For a device language "de" with supported ["en", "fr"], the default language is used. A
        // null list always falls back to the default.
        Datastore.set_language(supported != null && Arrays.asList(supported).contains(deviceLanguage)
                ? deviceLanguage : config.getDefaultLanguage());

        DynamicAppUpdate.startUpdateTask();

        // The channel comes first: the media controls and the anti-theft scanning post to it.
        NotificationUtil.createMainChannel(application);
        BackgroundMediaHandler.init(application, BackgroundMediaHandler.HANDLER_NOTIFICATION_CONTROLS,
                application.getString(R.string.app_name));
    }

    @Override
    public void onConfigure(AutourApplication application) {
        Datastore.autopurchase();
        // Each call rebuilds the index from every stored version, on the calling thread, and
        // replaces the previous one.
        fullTextSearch = FullTextSearch.fromStore();
    }
}
