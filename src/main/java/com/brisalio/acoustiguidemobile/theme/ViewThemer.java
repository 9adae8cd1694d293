package com.brisalio.acoustiguidemobile.theme;

import android.view.View;

/**
 * A utility class used inside {@link android.view.ViewGroup}s, when they are implementing {@link com.brisalio.acoustiguidemobile.theme.IThemedView}
 * and wish to apply a background image to their layout, or space their contents using padding set
 * in the background theme.
 */
public class ViewThemer<T extends View> {

    protected T view;

    // The theme this view is currently bound to.
    private String themable_id = null;
    private String themable_screen = null;
    /**
     * Null when either screen or id is unset, and also when the current theme has no themable for
     * that pair.
     */
    protected Theme.Themable theme = null;

    /** Whether the themed background is set on the {@link View} passed at construction time. */
    protected boolean includeBackground;

    /** Indicate that padding defined in a background should be ignored */
    protected boolean ignoreBackgroundPadding;

    /** Whether the current language is included when looking up the themable */
    protected boolean includeCurrentLanguage = false;

    /**
     * Constructor used in conjunction with {@link #setThemable(String, String)} and {@link #updateTheme()}.
     */
    public ViewThemer(T view, boolean includeBackground) {
        this.view = view;
        this.includeBackground = includeBackground;
    }

    /**
     * @param view The view that needs to be themed.
     * @param includeBackground             Pass false if you only want to explicitly theme via the triggers set up, but still be able to
     *                                      call {@link #updateTheme()}.
     * @param ignoreBackgroundPadding       Ignore any padding defined in the background on the themable for this view.
     */
    public ViewThemer(T view, boolean includeBackground, boolean ignoreBackgroundPadding) {
        this.view = view;
        this.includeBackground = includeBackground;
        this.ignoreBackgroundPadding = ignoreBackgroundPadding;
    }

    /**
     * @param view The view that needs to be themed.
     * @param includeBackground             Pass false if you only want to explicitly theme via the triggers set up, but still be able to
     *                                      call {@link #updateTheme()}.
     * @param ignoreBackgroundPadding       Ignore any padding defined in the background on the themable for this view.
     * @param includeCurrentLanguage        Pass true to include the current language when looking up the themable.
     */
    public ViewThemer(T view, boolean includeBackground, boolean ignoreBackgroundPadding, boolean includeCurrentLanguage) {
        this.view = view;
        this.includeBackground = includeBackground;
        this.ignoreBackgroundPadding = ignoreBackgroundPadding;
        this.includeCurrentLanguage = includeCurrentLanguage;
    }

    /**
     * Specify the theme ID for the view being passed in.  This will, in turn, call {@link #updateTheme()},
     * meaning that you most likely don't need to call that method manually.
     *
     * @param id The unique id that maps to a {@link Theme.Themable} in the screen specified.
     * @return this, so that calls can be chained if necessary.
     */
    public ViewThemer<T> setId(String id) {
        // Calling this while the screen is still null leaves theme null and clears or resets the
        // background.
        themable_id = id;
        updateTheme();
        return this;
    }

    /**
     * Specify the screen for this themable programmatically.  This <em>must</em> be called in conjunction with
     * calling {@link #setId(String)}, so that the current theme bound to this themer is always the theme that
     * maps to the latest screen set.
     * @param screen The screen on which the themable may be found.
     * @return this, so that calls can be chained if necessary.
     */
    @SuppressWarnings("unused")
    public ViewThemer<T> setScreen(String screen) {
        // Each setter performs its own lookup. Setting the screen and then the id runs updateTheme
        // twice, the first time with the old id; setThemable does a single lookup.
        themable_screen = screen;
        updateTheme();
        return this;
    }

    /**
     * Combination of calling {@link #setScreen(String)} and {@link #setId(String)}, except calling
     * {@link #updateTheme()} only once.
     * @param screen The screen on which the themable may be found.
     * @param id The unique ID of the {@link Theme.Themable} at the screen given.
     * @return this, so that calls can be chained if necessary.
     */
    public ViewThemer<T> setThemable(String screen, String id) {
        themable_screen = screen;
        themable_id = id;
        updateTheme();
        return this;
    }

    /**
     * Set the includeBackground value.
     *
     * @param includeBackground If false, remove the background from the view.
     */
    @SuppressWarnings("unused")
    public ViewThemer<T> setIncludeBackground(boolean includeBackground) {
        // Switching this to false makes the next updateView clear the background.
        this.includeBackground = includeBackground;
        updateTheme();
        return this;
    }

    /**
     * Retrieve the themable ID.
     * @return The ID of the {@link Theme.Themable} this view is bound to.
     */
    public String getId() {
        return themable_id;
    }

    /**
     * Retrieve the screen on which this themable appears.
     * @return The screen on which this themable appears.
     */
    @SuppressWarnings("unused")
    public String getScreen() {
        return themable_screen;
    }

    /**
     * Retrieve the theme associated with this themer.
     * @return The theme associated to this view.  Might be null if no {@link Theme.Themable} was
     * found with the screen/id passed in by the user.
     */
    public Theme.Themable getThemable() {
        return theme;
    }

    /**
     * Clears the existing theme and loads a new theme according to the theme id set on this view.
     *
     * Will trigger a call to {@link #updateView(com.brisalio.acoustiguidemobile.theme.Theme.Themable)}.
     */
    public void updateTheme() {
        // The previous themable is handed to updateView so overrides can compare old and new.
        Theme.Themable old_theme = theme;

        // The lookup is skipped unless both keys are set. updateView still runs below, so the view
        // is reset to match the null theme.
        if (themable_id == null || themable_screen == null)
            theme = null;
        else {
            // The language-aware overload is used only when includeCurrentLanguage is set.
            // Otherwise the two-argument lookup is used.
            if (includeCurrentLanguage) {
                theme = AMTheme.getCurrentTheme().getThemable(themable_screen, themable_id,includeCurrentLanguage);
            } else {
                theme = AMTheme.getCurrentTheme().getThemable(themable_screen, themable_id);
            }
        }

        // Always runs, even when the lookup returned the same themable as before.
        updateView(old_theme);
    }

    /**
     * Apply the stored theme to the view given at construction.
     */
    protected void updateView(Theme.Themable old_theme) {

        // Just update the background (if applicable)
        if (includeBackground) {

            // Zeros are placeholders; they are only used when ignoreBackgroundPadding is true, and
            // then overwritten.
            int savedTop = 0, savedStart = 0, savedBottom = 0, savedEnd = 0; // Initialize bits that will get set if ignoreBackgroundPadding is true.
            // Save the current padding so it can be restored after the background is set
            if (ignoreBackgroundPadding) {
                savedTop = view.getPaddingTop();
                savedStart = view.getPaddingStart();
                savedBottom = view.getPaddingBottom();
                savedEnd = view.getPaddingEnd();
            }

            // Applied even when theme is null, which happens when no themable matched.
            Theme.setBackground(theme, view);

            // Then restore the padding
            if (ignoreBackgroundPadding)
                view.setPaddingRelative(savedStart, savedTop, savedEnd, savedBottom);

        } else {
            // Clear any background
            view.setBackgroundResource(0);
        }
    }
}
