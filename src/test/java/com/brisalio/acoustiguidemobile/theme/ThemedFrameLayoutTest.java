/*
 * Robolectric tests that build ThemedFrameLayout views from attribute sets and check the
 * background and padding each themable gives them. They then check that TourData.updateViewsTheme
 * walks a view tree and applies the colours, text colours and images named by each view's tag. The
 * Datastore is stopped after every test.
 */
package com.brisalio.acoustiguidemobile.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ThemedFrameLayoutTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        Datastore.stop();
    }

    /**
     * Builds the layout the way inflation would, from attributes only. The screen is always "Stop"
     * and the id picks the themable. The two flags are passed as the strings "true" or "false" for
     * whether the themable becomes the background and whether the background's padding is ignored.
     */
    private ThemedFrameLayout inflate(String id, boolean background, boolean ignorePadding) {
        return new ThemedFrameLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.themable_screen, "Stop").addAttribute(R.attr.themable_id, id)
                .addAttribute(R.attr.themable_background, String.valueOf(background))
                .addAttribute(R.attr.themable_ignore_background_padding, String.valueOf(ignorePadding)).build());
    }

    @Test
    public void aLayoutFromAttributesGetsItsThemablesBackground() {
        ThemedFrameLayout header = inflate("Header", true, false);
        assertTrue(header.getBackground() instanceof GradientDrawable);
        // No padding was set by hand, so a positive top padding shows that the gradient background
        // applied its own padding.
        assertTrue(header.getPaddingTop() > 0); // the background's padding

        ThemedFrameLayout kept = inflate("Header", true, true);
        kept.setPadding(1, 2, 3, 4);
        // The theme is applied again after setPadding, so the top padding staying 2 shows that the
        // background's padding was ignored.
        kept.getThemer().updateTheme();
        assertTrue(kept.getBackground() instanceof GradientDrawable);
        assertEquals(2, kept.getPaddingTop());

        ThemedFrameLayout image = inflate("Back", false, false);
        // Even with the background flag false, this themable still ends up as the view's
        // background, made from the back icon resource.
        assertEquals(R.drawable.icon_back, shadowOf(image.getBackground()).getCreatedFromResId());

        // Switching to an id the theme lacks clears the background rather than leaving the
        // previous image.
        image.getThemer().setThemable("Stop", "Nothing");
        assertNull(image.getBackground());
    }

    @Test
    public void taggedViewsTakeTheThemesColoursAndImages() {
        // Tags follow "theme-<kind>-<name>". The text and image sit one level below root, so the
        // update has to recurse into nested groups to reach them.
        FrameLayout root = new FrameLayout(context);
        FrameLayout inner = new FrameLayout(context);
        TextView text = new TextView(context);
        ImageView image = new ImageView(context);
        inner.setTag("theme-color-primary");
        text.setTag("theme-textcolor-text");
        image.setTag("theme-image-back");
        root.addView(inner);
        inner.addView(text);
        inner.addView(image);

        TourData.updateViewsTheme(root);
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) inner.getBackground()).getColor());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals(R.drawable.icon_back, shadowOf(image.getDrawable()).getCreatedFromResId());

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // uppercases the i of "primary" to a dotted I
        try {
            // Clearing the background first means the next assertion can only pass if the second
            // pass set it again under the Turkish locale.
            inner.setBackground(null);
            TourData.updateViewsTheme(root);
            assertEquals(Color.parseColor("#336699"), ((ColorDrawable) inner.getBackground()).getColor());
        } finally {
            // Restored in finally so a failed assertion cannot leave the Turkish locale in place
            // for later tests.
            Locale.setDefault(locale);
        }
    }
}
