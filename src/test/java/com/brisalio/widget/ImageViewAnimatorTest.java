/*
 * Checks under Robolectric that ImageViewAnimator accepts only ImageAnimationView pages. It fits
 * each page's bitmap into the laid-out size less the padding, keeping the aspect ratio and never
 * enlarging it, and centres it. It shows one page at a time and cycles through them with
 * showNext(). Pages come from page() with blank bitmaps, and layOut() sizes the animator as a
 * parent's layout pass would.
 */
package com.brisalio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewAnimatorTest {

    @Test
    public void fitsEachImageIntoItsSizeAndShowsOneImageAfterAnother() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageViewAnimator animator = new ImageViewAnimator(activity);

        // Only image pages may be added.
        try {
            animator.addView(new View(activity));
            fail("a plain View was accepted");
        } catch (IllegalArgumentException expected) {
        }

        // Two wide 800x400 images and one small 100x50 image, with 10 px padding.
        ImageViewAnimator.ImageAnimationView first = page(activity, 800, 400);
        ImageViewAnimator.ImageAnimationView second = page(activity, 800, 400);
        animator.addView(first);
        animator.addView(second);
        layOut(animator, 400, 300);

        // 800x400 in 400x300 shrinks to 400x200, then to 380x190 inside the padding, centred.
        for (ImageViewAnimator.ImageAnimationView page : new ImageViewAnimator.ImageAnimationView[] {first, second}) {
            assertEquals(380, page.m_imageView.getLayoutParams().width);
            assertEquals(190, page.m_imageView.getLayoutParams().height);
        }
        ImageView shown = first.m_imageView;
        // Centred in the 380x280 area inside the padding: left is 10 + (380 - 380) / 2 = 10 and
        // top is 10 + (280 - 190) / 2 = 55, so right is 390 and bottom is 245.
        assertEquals(10, shown.getLeft());
        assertEquals(55, shown.getTop());
        assertEquals(390, shown.getRight());
        assertEquals(245, shown.getBottom());

        // A page added once the size is known is fitted at once; an image that fits keeps its size.
        ImageViewAnimator.ImageAnimationView small = page(activity, 100, 50);
        animator.addView(small);
        // 100x50 already fits inside 380x280, so this page is not scaled up.
        assertEquals(100, small.m_imageView.getLayoutParams().width);
        assertEquals(50, small.m_imageView.getLayoutParams().height);

        // The animator shows one page at a time and moves from image to image.
        assertSame(first, animator.getCurrentView());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        animator.showNext();
        assertSame(second, animator.getCurrentView());
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        animator.showNext();
        assertSame(small, animator.getCurrentView());
        // After the last page, showNext() wraps round to the first.
        animator.showNext();
        assertSame(first, animator.getCurrentView());
    }

    private static ImageViewAnimator.ImageAnimationView page(Activity activity, int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The last argument is the 10 px padding the asserts rely on; the bitmap is blank because
        // only its size matters.
        return new ImageViewAnimator.ImageAnimationView(activity, image, 0, 10);
    }

    private static void layOut(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the views ask for, and layout() then places
        // the view at the origin so that child positions can be read.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
