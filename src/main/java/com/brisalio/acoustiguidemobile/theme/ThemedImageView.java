/*
 * An ImageView themed from its layout attributes. The constructor reads themable_screen and
 * themable_id and hands them to a ViewThemer subclass. That subclass runs the base update and then
 * sets the Themable's image resource on the view.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;

/**
 * An ImageView that shows its themable's image, for attributes themable_screen and themable_id.
 */
public class ThemedImageView extends ImageView implements IThemedView {

    private final ViewThemer<ImageView> themer;

    public ThemedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ThemedImageView);
        themer = new ViewThemer<ImageView>(this, false) {
            @Override
            protected void updateView(Theme.Themable old_theme) {
                super.updateView(old_theme);
                // The image is replaced only when the Themable has one, so otherwise the image
                // given in the layout stays.
                if (theme != null && theme.image.get() != null) {
                    view.setImageResource(theme.image.get());
                }
            }
        }.setThemable(ta.getString(R.styleable.ThemedImageView_themable_screen), ta.getString(R.styleable.ThemedImageView_themable_id));
        // Recycled only after both attribute strings have been read, because they are evaluated
        // before setThemable is called.
        ta.recycle();
    }

    @Override
    public ViewThemer<? extends View> getThemer() {
        return themer;
    }
}
