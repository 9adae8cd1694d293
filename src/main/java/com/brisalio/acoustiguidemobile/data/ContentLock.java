/*
 * Decides whether a guide object's content is locked and checks an entered code to unlock it. One
 * configuration, loaded lazily from a bundled asset and optionally replaced by a copy fetched from
 * its update URL, supplies the dialog texts, the keyboard type and the source of valid codes.
 * openLock shows a prompt whose done action passes the trimmed input to tryUnlock. tryUnlock
 * checks, in order, a PIN in the object's locked tag, a remote endpoint, dated keys, or the
 * application id. Every outcome goes through didUnlock on the main thread, which either shows an
 * error message or stores a per-uid unlock flag and notifies registered listeners.
 */
package com.brisalio.acoustiguidemobile.data;

import android.os.Handler;
import android.os.Looper;
import android.text.InputType;

import androidx.core.util.Consumer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.LocalizedObject;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.autour.dialogs.AGPromptDialog;
import com.brisalio.util.HTTP;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.brisalio.util.TagParser;
import com.brisalio.util.Threading;
import com.brisalio.util.TristanLogger;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

/**
 * Encapsulates the data parsed from the content unlock codes configuration.
 *
 * Content can be unlocked by a PIN stored in the object's "locked" tag, by a PIN checked
 * on a remote server, by one of a list of PINs with a period of validity, or by the
 * application id.
 */
public class ContentLock extends LocalizedObject<ContentLock> {
    /**
     * Asset name of the bundled configuration, read on the first call to get.
     */
    private static final String CONTENT_UNLOCK_FILE = "codes.json";

    /**
     * didUnlock posts through this main-thread handler, so dialogs and listener callbacks run on
     * the UI thread even when the remote check finishes on a worker thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single worker that fetches the remote configuration in get; get waits for its result, so the
     * caller stays blocked until the request ends.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Cached configuration shared by every instance; tryUnlock and getInputType read this static
     * rather than the instance they are called on.
     */
    private static ContentLock config;
    private static final TagParser tagParser = new TagParser();
    /**
     * Persistent unlock flags keyed by object uid; isUnlocked reads them with a false default and
     * didUnlock sets them on success.
     */
    private static final Prefs prefs = Preferences.create(Prefs.class, Autour.getAndroidApplication());

    protected ContentLock() {
        super(ContentLock.class);
    }

    /**
     * One dated code from the keys list; its dates are compared as text against today's date
     * printed as yyyy-MM-dd.
     */
    public static class Key {
        @JsonProperty
        String begin_date;

        @JsonProperty
        String end_date;

        @JsonProperty
        String code;
    }

    public interface Listener {
        void onContentHasUnlocked(VersionedModel object);
    }

    /**
     * Input type name; "numeric" in any letter case selects a number keyboard in getInputType, and
     * anything else, or null, gives text.
     */
    @JsonProperty
    String type;

    /**
     * When set, get replaces the bundled configuration with the one read from this address.
     */
    @JsonProperty
    String update_url;

    /**
     * When set, and the object's locked tag holds no PIN, codes are posted to this address instead
     * of being checked locally.
     */
    @JsonProperty
    String unlock_url;

    /**
     * Dated codes, used only when neither a tag PIN nor an unlock URL applies.
     */
    @JsonProperty
    List<Key> keys;

    /**
     * Optional dialog texts; each getter below falls back to a built-in string when its localized
     * value is null.
     */
    @JsonProperty
    String title;

    @JsonProperty
    String description;

    @JsonProperty
    String hint;

    @JsonProperty
    String done;

    @JsonProperty
    String wrong;

    @JsonProperty
    String timeout;

    @JsonProperty
    String incorrect;

    @JsonProperty
    String expired;

    /**
     * Loads the configuration once and caches it, so later calls do no I/O. If the fetch throws,
     * the warning is logged and the bundled configuration stays in use.
     */
    public static ContentLock get() {
        if (config == null) {
            config = LocalizedObject.readFromAsset(
                CONTENT_UNLOCK_FILE, new TypeReference<ContentLock>(){}
            );

            if (!Strings.isNullOrEmpty(config.update_url)) {
                try {
                    ContentLock result = executor.submit(new Callable<ContentLock>() {
                        @Override
                        public ContentLock call() throws Exception {
                            return LocalizedObject.readFrom(
                                HTTP.to(config.update_url).get().getContentAsChars(),
                                new TypeReference<ContentLock>() {}
                            );
                        }
                    }).get();

                    // The downloaded configuration replaces the bundled one only when its wasNew
                    // flag is false.
                    if (!result.wasNew) {
                        config = result;
                    }
                } catch (Exception ex) {
                    TristanLogger.warn(ex);
                }
            }
        }

        return config;
    }

    /**
     * Backed by a set, so registering a listener that is already present returns false and it is
     * still called once per unlock.
     */
    public boolean register(Listener listener) {
        return listeners.add(listener);
    }

    public boolean unregister(Listener listener) {
        return listeners.remove(listener);
    }

    /**
     * Same pattern in every getter: localize the field, and if that yields null use the matching
     * built-in string.
     */
    public String getTitle() {
        return ObjectUtils.ifNotNullElse(
            i18n(this.title).getTitle(),
            S.CONTENT_UNLOCK_TITLE()
        );
    }

    public String getDescription() {
        return ObjectUtils.ifNotNullElse(
            i18n(this.description).getDescription(),
            S.CONTENT_UNLOCK_DESCRIPTION()
        );
    }

    public String getHint() {
        return ObjectUtils.ifNotNullElse(
            i18n(this.hint).getHint(),
            S.CONTENT_UNLOCK_HINT()
        );
    }

    public String getDone() {
        return ObjectUtils.ifNotNullElse(
            i18n(this.done).getDone(),
            S.OK()
        );
    }

    public String getWrong() {
        return ObjectUtils.ifNotNullElse(
            i18n(this.wrong).getWrong(),
            S.CONTENT_UNLOCK_WRONG()
        );
    }

    public String getTimeout() {
        return ObjectUtils.ifNotNullElse(
            i18n(this.timeout).getTimeout(),
            S.CONTENT_UNLOCK_TIMEOUT()
        );
    }

    public String getIncorrect() {
        return ObjectUtils.ifNotNullElse(
            i18n(this.incorrect).getIncorrect(),
            S.CONTENT_UNLOCK_INCORRECT()
        );
    }

    public String getExpired() {
        return ObjectUtils.ifNotNullElse(
            i18n(this.expired).getExpired(),
            S.CONTENT_UNLOCK_EXPIRED()
        );
    }

    public boolean hasLock(VersionedModel model) {
        return tagParser.boolValueForTag(model.tags, "locked");
    }

    /**
     * Content counts as unlocked when it has no lock, or when an earlier successful unlock stored
     * a flag for its uid.
     */
    public boolean isUnlocked(VersionedModel model) {
        return ! hasLock(model) || prefs.isUnlocked(false, model.uid);
    }

    /**
     * Builds a fresh prompt on each call and keeps it in promptDialog so the done action can read
     * the entered value.
     */
    public void openLock(final VersionedModel model) {
        promptDialog = new AGPromptDialog.Text(getTitle(), getDescription());

        promptDialog.setHintLabel(getHint());
        promptDialog.setDoneLabel(getDone());
        promptDialog.setDoneAction(new Consumer<AGChoiceDialog.Decision>() {
            @Override
            public void accept(AGChoiceDialog.Decision d) {
                // Empty or whitespace-only input shows the incorrect-code message and never
                // reaches tryUnlock; other input is trimmed, so " 1234 " is checked as "1234".
                if (promptDialog.getValue() == null || promptDialog.getValue().trim().length() == 0) {
                    AGDialogController.presentDialog(new AGMessageDialog(getTitle(), getIncorrect(), S.LABEL_OK()));
                    return;
                }
                tryUnlock(model, promptDialog.getValue().trim());
            }
        });

        promptDialog.setInputType(getInputType());

        AGDialogController.presentDialog(promptDialog);
    }

    /**
     * Each branch ends in exactly one didUnlock call; the remote branch makes that call later,
     * from its task.
     */
    public void tryUnlock(final VersionedModel model, @Nullable String value) {
        // An object that is already unlocked, or was never locked, succeeds at once without
        // looking at the value.
        if (isUnlocked(model)) {
            didUnlock(model, true, null);
            return;
        }

        String given = tagParser.valueForTag(model.tags, "locked", null);
        // Boolean.parseBoolean is true only for "true" in any case, so a tag such as locked=1234
        // is taken as the PIN 1234, while locked=true falls through to the configured sources.
        if (!Strings.isNullOrEmpty(given) && !Boolean.parseBoolean(given)) {
            // The pin comes from the object's "locked" tag.
            didUnlock(model, ObjectUtils.isEqual(value, given), null);
        } else if (!Strings.isNullOrEmpty(config.unlock_url)) {
            // the pins are checked remotely
            tryRemoteUnlock(model, value);
        } else if (config.keys != null) {
            // here, the config validates by pin within a period
            String now = DateTimeFormat.forPattern("yyyy-MM-dd").print(new Instant());

            // The first key whose range contains today and whose code equals the value unlocks; if
            // none does, one failure is reported after the loop.
            for (Key key : config.keys) {
                if (key.begin_date.compareTo(now) <= 0 && key.end_date.compareTo(now) >= 0) {
                    if (ObjectUtils.isEqual(value, key.code)) {
                        didUnlock(model, true, null);
                        return;
                    }
                }
            }

            didUnlock(model, false, null);
        } else {
            // With no other source configured, the code is the object's application number in
            // decimal, e.g. application 42 accepts "42".
            didUnlock(model, ObjectUtils.isEqual(value, String.valueOf(model.application)), null);
        }
    }

    /**
     * responseCode is null only for local checks, which fail with the wrong-code message;
     * tryRemoteUnlock passes 0 when its request throws, which lands in the switch's default case.
     */
    private void didUnlock(final VersionedModel model, final boolean success, final @Nullable Integer responseCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!success) {
                    if (responseCode != null) {
                        switch (responseCode) {
                            case 404: // unlock failed because the unlock code is incorrect
                                AGDialogController.presentDialog(new AGMessageDialog(getTitle(), getIncorrect(), S.LABEL_OK()));
                                break;

                            case 403: // unlock failed because the unlock code has expired
                                AGDialogController.presentDialog(new AGMessageDialog(getTitle(), getExpired(), S.LABEL_OK()));
                                break;

                            default: // unlock failed for any other response or a failed request
                                AGDialogController.presentDialog(new AGMessageDialog(getTitle(), getTimeout(), S.LABEL_OK()));
                                break;
                        }
                    } else {
                        AGDialogController.presentDialog(new AGMessageDialog(getTitle(), getWrong(), S.LABEL_OK()));
                    }
                } else {
                    // unlock succeeded, save the unlock state and report
                    prefs.setUnlocked(true, model.uid);
                    // The flag is saved before listeners run, so isUnlocked already returns true
                    // inside a callback.
                    for (Listener listener : listeners) {
                        listener.onContentHasUnlocked(model);
                    }
                }
            }
        });
    }

    /**
     * A 200 status unlocks; any other status is handed to didUnlock, which uses it to choose the
     * message.
     */
    private void tryRemoteUnlock(final VersionedModel model, final String value) {
        Threading.submitFor(this, new Threading.Task<ContentLock>() {
            @Override
            public void run(ContentLock m) {
                try {
                    // submit unlock code to remote
                    String json = new ObjectMapper().writeValueAsString(new RemoteUnlockRequest(value));
                    // Sends the JSON body as application/json and uses only the HTTP status code
                    // of the reply.
                    int code = HTTP.to(config.unlock_url).sendAs("application/json", json).post().getCode();

                    didUnlock(model, code == 200, code);
                } catch (Exception ex) {
                    TristanLogger.warn(ex);
                    didUnlock(model, false, 0);
                }
            }
        });
    }

    /**
     * Shared by register, unregister and didUnlock; copy-on-write iteration works on a snapshot,
     * so a listener can unregister during notification without an exception.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Last prompt shown by openLock; the done action reads its value from here.
     */
    private AGPromptDialog.Text promptDialog;

    /* request body sent to the remote unlock endpoint */
    public class RemoteUnlockRequest {
        /**
         * Jackson writes these three fields under their own names; the application id and device
         * id are read when the request object is built.
         */
        @JsonProperty
        long application_id = Platform.getApplicationID();

        @JsonProperty
        String device = Platform.getDeviceID();

        @JsonProperty
        String code;

        RemoteUnlockRequest(String code) {
            this.code = code;
        }
    }

    /**
     * Reads the static config, so before get has run it returns the text input type.
     */
    private int getInputType() {
        if (config != null) {
            if (config.type != null && config.type.equalsIgnoreCase("numeric")) {
                return InputType.TYPE_CLASS_NUMBER;
            }
        }

        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * Shape of the stored unlock flags, implemented through Preferences.create; the default or new
     * value comes first, then the object uid.
     */
    interface Prefs {
        boolean isUnlocked(boolean defaultValue, long uid);
        void setUnlocked(boolean value, long uid);
    }
}
