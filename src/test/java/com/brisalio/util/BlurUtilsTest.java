/*
 * Exercises BlurUtils on Robolectric windows: a third-size snapshot of an activity, starting the
 * next activity over that snapshot and applying it once as the new window's background, blurring
 * an immutable bitmap into a new one, and capturing the blurred region behind a view. Work runs
 * partly on worker threads and partly on the main looper, so the tests keep idling the main looper
 * while they wait. The await helper does this every 5 ms until the future is done or 10 s pass,
 * then idles once more and calls get(), which raises ExecutionException when the request failed.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurUtilsTest {

    /**
     * A class of its own for the started activity, so that the intent can name it and Robolectric
     * can build it.
     */
    public static class BlurredActivity extends Activity {
    }

    @Test
    public void startsTheNextActivityOverABlurredSnapshotOfThisOne() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(from);
        content.setBackgroundColor(Color.RED);
        from.setContentView(content);
        // Idling lets the new content be laid out, so the decor view has a size.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = from.getWindow().getDecorView();
        // At least 30 px a side keeps the third-size snapshot at 10 px or more, so its middle lies
        // well inside the red area.
        assertTrue(decor.getWidth() >= 30 && decor.getHeight() >= 30);

        // On the main thread: a third of the window's size, showing the activity. Robolectric's
        // RenderScript runs without error but does no work, so nothing is blurred here; the
        // middle of a large one-colour area keeps its colour under a real blur too.
        Bitmap snapshot = BlurUtils.get().getBlurredSnapshot(from);
        // Sizes use integer division: a 480×800 window would give 160×266.
        assertEquals(decor.getWidth() / 3, snapshot.getWidth());
        assertEquals(decor.getHeight() / 3, snapshot.getHeight());
        assertEquals(Color.RED, snapshot.getPixel(snapshot.getWidth() / 2, snapshot.getHeight() / 2));

        // The snapshot is taken on a worker thread, which has the main thread draw it; then the
        // activity is started from the main thread.
        Intent next = new Intent(from, BlurredActivity.class);
        // startBlurredActivity returns before the snapshot exists; the loop below idles the main
        // looper so the draw and then the start can run, polling every 5 ms for up to 10 s.
        BlurUtils.get().startBlurredActivity(from, next);
        Intent started = null;
        long deadline = System.currentTimeMillis() + 10_000;
        while (started == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(from).getNextStartedActivity();
            if (started == null) {
                Thread.sleep(5);
            }
        }
        assertNotNull("the blurred activity was not started", started);
        // The activity is started with the very intent passed in.
        assertSame(next, started);

        // The new activity takes that snapshot as its window background, once.
        Activity blurred = Robolectric.buildActivity(BlurredActivity.class, started).setup().get();
        // The first call finds the pending snapshot and applies it; the second returns false
        // because that snapshot has been used.
        assertTrue(BlurUtils.get().applyPendingActivityBlur(blurred));
        Drawable background = blurred.getWindow().getDecorView().getBackground();
        assertTrue(background instanceof BitmapDrawable);
        Bitmap applied = ((BitmapDrawable) background).getBitmap();
        assertEquals(decor.getWidth() / 3, applied.getWidth());
        assertEquals(decor.getHeight() / 3, applied.getHeight());
        assertEquals(Color.RED, applied.getPixel(applied.getWidth() / 2, applied.getHeight() / 2));
        assertFalse(BlurUtils.get().applyPendingActivityBlur(blurred));
    }

    @Test
    public void blursAnImmutableImageIntoANewBitmap() {
        // A bitmap made from a pixel array is immutable, so the blurred result has to be a new,
        // mutable bitmap.
        Bitmap source = Bitmap.createBitmap(new int[] {Color.RED, Color.RED}, 1, 2, Bitmap.Config.ARGB_8888);
        Bitmap blurred = BlurUtils.createBlurredImage(RuntimeEnvironment.getApplication(), source, false);
        assertNotSame(source, blurred);
        assertTrue(blurred.isMutable());
    }

    @Test
    public void blursTheRegionBehindAViewAtTheBottom() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        FrameLayout top = new FrameLayout(activity);
        top.setBackgroundColor(Color.RED);
        View above = new View(activity);
        above.setBackgroundColor(Color.GREEN);
        top.addView(above, new FrameLayout.LayoutParams(90, 90));
        FrameLayout bottom = new FrameLayout(activity);
        bottom.setBackgroundColor(Color.BLUE);
        View target = new View(activity);
        target.setBackgroundColor(Color.GREEN);
        bottom.addView(target);
        // Zero height with weight 1 splits the column into equal halves: red above, with a 90×90
        // green view, and blue below, filled by the green target.
        column.addView(top, new LinearLayout.LayoutParams(-1, 0, 1));
        column.addView(bottom, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.setContentView(column);
        shadowOf(Looper.getMainLooper()).idle();

        // The target is hidden for the capture, so what lies behind it is the blue half, taken
        // from the third-size snapshot. A second request made before the first is done takes
        // the region of its own smaller view.
        ListenableFuture<Bitmap> future = BlurUtils.get().getBlurredBackground(target);
        // The second request is made before the main looper has been idled, so it starts while the
        // first is still pending.
        ListenableFuture<Bitmap> second = BlurUtils.get().getBlurredBackground(above);
        Bitmap behind = await(future);
        // A tolerance of 1 allows for rounding when the region is cut at a third of its size.
        assertEquals(target.getWidth() / 3, behind.getWidth(), 1);
        assertEquals(target.getHeight() / 3, behind.getHeight(), 1);
        assertEquals(Color.BLUE, behind.getPixel(behind.getWidth() / 2, behind.getHeight() / 2));
        // A pixel near the top edge is blue as well, so the capture starts exactly at the bottom
        // half and the green target was hidden.
        assertEquals(Color.BLUE, behind.getPixel(behind.getWidth() / 2, 1));
        Bitmap small = await(second);
        // The 90×90 view gives 90 / 3 = 30 on each side.
        assertEquals(30, small.getWidth());
        assertEquals(30, small.getHeight());
        // Both views that were hidden for their captures are visible again once the futures are
        // done.
        assertEquals(View.VISIBLE, target.getVisibility());
        assertEquals(View.VISIBLE, above.getVisibility());

        // A view of no size has an empty region: the request fails, and the views it hid show.
        View empty = new View(activity);
        bottom.addView(empty, new FrameLayout.LayoutParams(0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The target passed as a second view is hidden as well; after the failure both are shown
        // again.
        ListenableFuture<Bitmap> failed = BlurUtils.get().getBlurredBackground(empty, target);
        assertThrows(ExecutionException.class, () -> await(failed));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, target.getVisibility());
    }

    private static <T> T await(ListenableFuture<T> future) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The last idle runs main-thread work posted as the future completed, such as showing the
        // hidden views again.
        shadowOf(Looper.getMainLooper()).idle();
        return future.get();
    }
}
