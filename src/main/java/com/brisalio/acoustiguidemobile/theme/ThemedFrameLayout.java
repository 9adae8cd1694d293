package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brisalio.acoustiguidemobile.R;

/**
 * A themed FrameLayout container.
 */
public class ThemedFrameLayout extends FrameLayout implements IThemedView {

    private ViewThemer<?> themer;

    @SuppressWarnings("unused")
    public ThemedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // If the attributes are absent, the background is themed and its padding is kept. A
        // missing screen or id gives null, so no themable is bound.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ThemedFrameLayout);
        themer = new BackgroundThemer(this,
                ta.getBoolean(R.styleable.ThemedFrameLayout_themable_background, true),
                ta.getBoolean(R.styleable.ThemedFrameLayout_themable_ignore_background_padding, false))
                .setThemable(
                        ta.getString(R.styleable.ThemedFrameLayout_themable_screen),
                        ta.getString(R.styleable.ThemedFrameLayout_themable_id));
        // Recycled only after the themer is built, because the attribute reads above happen while
        // building it.
        ta.recycle();
    }

    /**
     * Constructor for creating the layout programmatically.
     *
     * @param context The context of this view.
     * @param screen The name of the screen that this view is on.  Used to find its themable.
     * @param id The unique ID of the theme that matches up to a themable for this view
     * @param includeBackground A boolean to indicate that the background set in the theme for the
     *                          given screen/id should be grabbed and set on this view.
     * @param ignoreBackgroundPadding Ignore any padding defined in the background on the themable for this view.
     */
    public ThemedFrameLayout(Context context, String screen, String id, boolean includeBackground, boolean ignoreBackgroundPadding) {
        super(context);
        // setThemable runs updateTheme immediately, so the view is already themed when the
        // constructor returns.
        themer = new BackgroundThemer(this, includeBackground, ignoreBackgroundPadding).setThemable(screen, id);
    }

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }

    /**
     * Just like {@link ViewThemer}, but when the background is not included, the themable's
     * image is still set as the view's background resource.
     */
    public static class BackgroundThemer extends ViewThemer<View> {
        /**
         * Constructor used in conjunction with {@link #setThemable(String, String)} and {@link #updateTheme()}.
         *
         * @param view              The view that needs to be themed.
         * @param includeBackground A boolean to indicate that the background set in the theme should be set on the view.
         */
        public BackgroundThemer(View view, boolean includeBackground) {
            super(view, includeBackground);
        }

        /**
         * @param view                    The view that needs to be themed.
         * @param includeBackground       Pass false if you only want to explicitly theme via the triggers set up, but still be able to
         *                                call {@link #updateTheme()}.
         * @param ignoreBackgroundPadding Ignore any padding defined in the background on the themable for this view.
         */
        public BackgroundThemer(View view, boolean includeBackground, boolean ignoreBackgroundPadding) {
            super(view, includeBackground, ignoreBackgroundPadding);
        }

        @Override
        protected void updateView(Theme.Themable old_theme) {
            // With includeBackground false, the base call has just cleared the background to 0.
            // The image below is then set onto that cleared background.
            super.updateView(old_theme);
            
            // set the themable's image as the background on the view itself
            if (!includeBackground && theme != null) {
                // A themable without an image leaves the background cleared.
                Integer imageId = theme.image.get();
                if (imageId != null) {
                    // The padding is read before setBackgroundResource, since setting a drawable
                    // background can replace the view's padding with the drawable's own.
                    int savedTop = 0, savedStart = 0, savedBottom = 0, savedEnd = 0; // Initialize bits that will get set if ignoreBackgroundPadding is true.
                    if (ignoreBackgroundPadding) {
                        savedTop = view.getPaddingTop();
                        savedStart = view.getPaddingStart();
                        savedBottom = view.getPaddingBottom();
                        savedEnd = view.getPaddingEnd();
                    }
                    view.setBackgroundResource(imageId);
                    if (ignoreBackgroundPadding) {
                        // Start and end are restored rather than left and right, so saved padding
                        // keeps its side in right-to-left layouts.
                        view.setPaddingRelative(savedStart, savedTop, savedEnd, savedBottom);
                    }
                }
            }
        }
    }

}
