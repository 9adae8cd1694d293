package com.brisalio.autour;

import android.content.Context;
import android.content.pm.ActivityInfo;

import com.brisalio.util.ObjectUtils;
import com.brisalio.util.TristanLogger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

/**
 * Object for creating app-specific overrides of some discrete configuration settings.
 */
public class AutourConfig {

    /**
     * Settings come from static fields of these classes, which are loaded by name at runtime and
     * supplied by each app.
     */
    private static final String CLASS_PROJECT = "com.brisalio.autour.Project";
    private static final String CLASS_THEME = "com.brisalio.autour.Theme";

    /**
     * Cache of reflected classes.
     */
    private HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

    /**
     * Obtains a field value from a class on the system.
     *
     * @param className The class name
     * @param member The field name (constant)
     * @return A Java object, or null if it could not be read
     */
    protected Object staticValueFromClass(String className, String member) {
        // Any failure yields null plus a warning: missing class, missing field, non-static field,
        // or inaccessible field. A missing class is not cached and is looked up again on every
        // call. getDeclaredField ignores inherited fields.
        try {
            Class<?> cls = classes.get(className);
            if (cls == null) {
                cls = this.getClass().getClassLoader().loadClass(className);
                classes.put(className, cls);
            }

            Field fld = cls.getDeclaredField(member);
            return fld.get(null);
        }
        catch (Exception e) {
            TristanLogger.warn(e);
            return null;
        }
    }

    /**
     * @return <code>true</code> if language selection should be presented when starting the application; <code>false</code> if default language should be used if
     *         present.
     */
    public Boolean forceLanguageSelection() {
        Integer forceLanguageSelection = (Integer) staticValueFromClass(CLASS_PROJECT, "FORCE_LANGUAGE_SELECTION");
        // An absent field counts as 0 and gives false. Any non-zero int gives true. The field must
        // hold an Integer.
        return ObjectUtils.ifNotNullElse(forceLanguageSelection, 0) != 0;
    }

    /**
     * @return A resource identifier for initial drawing of the splash page
     */
    public int getSplashResource() {
        // SPLASH_RESOURCE must be defined. A null result fails when unboxed to int.
        return (Integer) staticValueFromClass(CLASS_PROJECT, "SPLASH_RESOURCE");
    }

    /**
     * @return The inital address of the server to talk to.
     */
    public String getServerAddress() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SERVER_ADDRESS");
    }

    /**
     * @return The app's Autour Server application identifier.
     */
    public long getApplicationId() {
        // Casting to Number lets APPLICATION_ID be declared as int or long. The field must be
        // present.
        return ((Number) staticValueFromClass(CLASS_PROJECT, "APPLICATION_ID")).longValue();
    }

    /**
     * @return The app's site identifier
     */
    public String getSiteIdentifier() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SITE_IDENTIFIER");
    }

    /**
     * @return The languages supported by the application.
     */
    public String[] getSupportedLanguages() {
        return (String[]) staticValueFromClass(CLASS_PROJECT, "SUPPORTED_LANGUAGES");
    }

    /**
     * @return The IAP public key for this app
     */
    public String getIAPPublicKey() {
        return (String) staticValueFromClass(CLASS_PROJECT, "GOOGLE_PLAY_IAP_PUBLIC_KEY");
    }

    /**
     * @return The app's Twitter consumer key
     */
    public String getTwitterKey() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SHARE_TWITTER_CONSUMER_KEY");
    }

    /**
     * @return The app's Twitter consumer secret key
     */
    public String getTwitterSecret() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SHARE_TWITTER_CONSUMER_SECRET");
    }

    /**
     * @return The app's Facebook Application ID
     */
    public String getFacebookAppId() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SHARE_FACEBOOK_APP_ID");
    }

    /**
     * @return The app's Google Cloud Messaging sender id
     */
    public String getGCMSenderId() {
        return (String) staticValueFromClass(CLASS_PROJECT, "GOOGLE_CLOUD_MESSAGE_SENDER_ID");
    }

    /**
     * Returns a string value from the theme class
     *
     * @param key Should be of the form "LoadingStateThemeTempLabel" (Theme[Screen][Element][Attribute])
     * @return The value of the theme object or NULL if not defined for this app.
     */
    public String getThemeStringValue(String key) {
        // Uppercasing adds no separators: "LoadingStateThemeTempLabel" becomes the field name
        // "LOADINGSTATETHEMETEMPLABEL".
        String konstant = key.toUpperCase(Locale.ROOT);
        return (String) staticValueFromClass(CLASS_THEME, konstant);
    }

    /**
     * Returns an int value from the theme class
     *
     * @param key Should be of the form "LoadingStateThemeTempLabel" (Theme[Screen][Element][Attribute])
     * @return The value of the theme object.
     */
    public int getThemeIntValue(String key) {
        String konstant = key.toUpperCase(Locale.ROOT);
        // The theme field must exist here. Unlike the string variant, a null result fails when
        // unboxed.
        return (Integer) staticValueFromClass(CLASS_THEME, konstant);
    }

    /**
     * @return A string value used to identify this app
     */
    public String getApplicationRevision() {
        // BUILD_HAS_MODIFICATIONS must be present. With revision 512 and modifications the result
        // is "512!". A missing BUILD_REVISION formats as "null".
        boolean hasModifications = (Boolean) staticValueFromClass(CLASS_PROJECT, "BUILD_HAS_MODIFICATIONS");
        String dirtyModifier = hasModifications ? "!" : "";
        Object buildRevision = staticValueFromClass(CLASS_PROJECT, "BUILD_REVISION");
        return String.format("%s%s", buildRevision, dirtyModifier);
    }

    /**
     * @return A string value used for tagging the current build
     */
    public String getBuildTag() {
        return (String) staticValueFromClass(CLASS_PROJECT, "BUILD_TAG");
    }

    /**
     * @return True if the app should load data for all languages at once
     */
    public Boolean preserveDataForAllLanguages() {
        // Fixed at true. No Project field is consulted.
        return true;
    }

    /**
     * @return The default language to use for the application.
     */
    public String getDefaultLanguage() {
        String defaultLanguage = (String) staticValueFromClass(CLASS_PROJECT, "DEFAULT_LANGUAGE");
        // Falls back to "en" when DEFAULT_LANGUAGE is absent.
        return defaultLanguage == null ? "en" : defaultLanguage;
    }

    /**
     * @return Returns the orientation for the splash screen
     */
    public int getSplashOrientation(Context context) {
        // The context is ignored, and the result is always unspecified orientation.
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * @return Returns the base URL used for sharing content
     */
    public String getShareURLBase() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SHARE_URL_BASE");
    }

    /**
     * @return True if the device identifier should be hidden
     */
    public boolean deviceIdDisabled() {
        Integer disableDeviceID = (Integer) staticValueFromClass(CLASS_PROJECT, "DISABLE_DEVICE_ID");
        return ObjectUtils.ifNotNullElse(disableDeviceID, 0) != 0;
    }

    /**
     * @return True if the device identifier should be shown whenever you shake the device
     */
    public boolean showDeviceIdentifierOnShake() {
        Integer showOnShake = (Integer) staticValueFromClass(CLASS_PROJECT, "SHOW_DEVICE_IDENTIFIER_ON_SHAKE");
        // Show flags default to 1 (true) when absent. The force and disable flags default to 0
        // (false).
        return ObjectUtils.ifNotNullElse(showOnShake, 1) != 0;
    }

    /**
     * @return If True, displays the Device Identifier screen (with status info) when the back button is long pressed. Otherwise, doesn't show any extra status info.
     */
    public boolean showDeviceIdentifierOnBackButtonLongpress() {
        Integer showOnBackButtonLongPress = (Integer) staticValueFromClass(CLASS_PROJECT, "SHOW_DEVICE_IDENTIFIER_ON_BACK_BUTTON_LONGPRESS");
        return ObjectUtils.ifNotNullElse(showOnBackButtonLongPress, 1) != 0;
    }

    /**
     * @return True if a basic account mode screen should be shown.
     */
    public boolean showBasicModeScreen() {
        Integer show = (Integer) staticValueFromClass(CLASS_PROJECT, "SHOW_BASIC_MODE_SCREEN");
        return ObjectUtils.ifNotNullElse(show, 1) != 0;
    }

    /**
     * @return Returns the base URL used for login and account services
     */
    public String getServicesURLBase() {
        return (String) staticValueFromClass(CLASS_PROJECT, "SERVICES_URL_BASE");
    }

    /**
     * @return Returns the base URL used for payments.
     */
    public String getPaymentURLBase() {
        return (String) staticValueFromClass(CLASS_PROJECT, "PAYMENT_URL_BASE");
    }

    /**
     * @return Is an identifier used to lookup the correct homepage node.
     */
    public String getHomePage() {
        return (String) staticValueFromClass(CLASS_PROJECT, "HOME_PAGE");
    }
}
