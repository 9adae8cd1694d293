package com.brisalio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.threading.ThreadUtil;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Helper to render a bitmap with a blur effect. Also offers the ability to blur the region of a
 * view's root view that lies behind the view (for use as blurred backgrounds, like dialogs).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BlurUtils {

    /**
     * Maximum radius of a single RenderScript blur pass.
     */
    public static final int MAX_BLUR_RADIUS_PER_PASS = 25;

    /**
     * Scale reduction factor when performing a blur, for performance. This cuts the dimensions
     * to 1/3rd normal size.
     */
    private static final int SCALE_FACTOR = 3;

    /**
     * Single shared instance. Its field pendingBlurDrawable is therefore shared by every caller.
     */
    private static final BlurUtils instance = new BlurUtils();

    private BlurUtils() {
    }

    public static BlurUtils get() {
        return instance;
    }

    /**
     * Creates a blurred bitmap from the provided bitmap, scaled down by {@code SCALE_FACTOR} for
     * performance, using a single 25px blurring pass.
     *
     * @param sourceBitmap The image on which to apply the blur.
     * @return A new bitmap that is a smaller image with a blur effect applied
     */
    public static Bitmap createBlurredImage(Context context, Bitmap sourceBitmap) {
        return createBlurredImage(context, sourceBitmap, true);
    }

    /**
     * Creates a blurred bitmap from the provided bitmap, using a single 25px blurring pass.
     *
     * @param sourceBitmap The image on which to apply the blur.
     * @param scaleImage   True if the sourceBitmap should be scaled down by {@code SCALE_FACTOR}
     *                     before it is blurred. This improves performance if the sourceBitmap is large.
     * @return A new bitmap with a blur effect applied; scaled down if {@code scaleImage} is true,
     *         otherwise of the same size as the sourceBitmap
     */
    public static Bitmap createBlurredImage(Context context, Bitmap sourceBitmap, boolean scaleImage) {
        Bitmap blurredBitmap;
        if (scaleImage) {
            // Integer division. For example, 1000x600 becomes 333x200. A source under 3 px on a
            // side gives a zero dimension, which createScaledBitmap rejects.
            blurredBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getWidth() / SCALE_FACTOR, sourceBitmap.getHeight() / SCALE_FACTOR, false);
        } else {
            // A mutable copy: createBitmap would hand back an immutable source itself.
            blurredBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Blurs in place, so the returned bitmap is the one just created above.
        blurImage(context, MAX_BLUR_RADIUS_PER_PASS, blurredBitmap);
        return blurredBitmap;
    }

    /**
     * Takes the provided bitmap and blurs it {@code totalBlurPx} pixels wide.
     */
    public static void blurImage(Context context, int totalBlurPx, Bitmap bitmap) {
        // The blur is written back into the bitmap passed in. Nothing is returned, and failures
        // are only logged.
        Allocation tmpIn = null, tmpOut = null;
        ScriptIntrinsicBlur theIntrinsic = null;

        RenderScript rsContext = null;
        try {
            rsContext = RenderScript.create(context);


            tmpIn = Allocation.createFromBitmap(rsContext, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            tmpOut = Allocation.createTyped(rsContext, tmpIn.getType(), Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

            // U8_4 matches the four 8-bit channels of an ARGB_8888 bitmap.
            theIntrinsic = ScriptIntrinsicBlur.create(rsContext, Element.U8_4(rsContext));

            // Splits the total radius into passes of at most 25, the intrinsic's upper limit. For
            // example, 60 gives passes of 25, 25 and 10. A value of 0 or less runs no pass, and
            // the bitmap is copied back unchanged.
            int remainingBlurPx = totalBlurPx;
            while (remainingBlurPx > 0) {
                theIntrinsic.setInput(tmpIn);
                // The loop guard keeps this above 0, and min keeps it at 25 or less. Both are
                // required by setRadius.
                theIntrinsic.setRadius(Math.min(remainingBlurPx, MAX_BLUR_RADIUS_PER_PASS));
                theIntrinsic.forEach(tmpOut);

                remainingBlurPx -= MAX_BLUR_RADIUS_PER_PASS;

                // Swap allocations for the next pass, used an output if there are
                // multiple pass needed.
                Allocation tmp = tmpOut;
                // After the swap, tmpIn always holds the latest result. It is both the next pass's
                // input and what gets copied out below.
                tmpOut = tmpIn;
                tmpIn = tmp;
            }

            // Waits for the queued blur kernels before reading their output.
            rsContext.finish();
            tmpIn.copyTo(bitmap);

            // DST_ATOP with opaque black makes every pixel fully opaque. Premultiplied colour
            // becomes Dc + black*(1-Da), so opaque pixels keep their blurred colour and
            // transparent ones turn black.
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            new Canvas(bitmap).drawPaint(p);
        } catch (Throwable t) {
            TristanLogger.error(t);
        } finally {
            // cleanup regardless of what happens
            if (rsContext != null) {
                // destroy can throw here. Catching it lets the allocations and script below still
                // be destroyed.
                try {
                    rsContext.destroy();
                } catch (RSInvalidStateException e) {
                    TristanLogger.error(e);
                }
            }
            if (tmpIn != null) {
                tmpIn.destroy();
            }
            if (tmpOut != null) {
                tmpOut.destroy();
            }
            if (theIntrinsic != null) {
                theIntrinsic.destroy();
            }
        }
    }

    /**
     * Helper for getting a blurred snapshot of an activity. Similar to a screenshot but scaled down
     * by factor {@code SCALE_FACTOR} for performance and blurred at a 25 pixel radius.
     *
     * @param activity The activity for which to provide a blurred snapshot.
     * @return A scaled-down blurred version of the activity.
     */
    public Bitmap getBlurredSnapshot(Activity activity) {
        // The decor view covers the whole window, including system-drawn decoration.
        return getBlurredSnapshot(activity.getWindow().getDecorView());
    }

    /**
     * Captures a blurred snapshot of the provided view, including it's children.
     *
     * @see #getBlurredSnapshot(View, Rect)
     */
    public Bitmap getBlurredSnapshot(View view) {
        return getBlurredSnapshot(view, null);
    }

    /**
     * Captures a blurred snapshot of the provided view. The view is drawn into a scaled-down bitmap
     * on the main thread, then the blur is performed on the calling thread. This method is
     * synchronous and will return when the bitmap is ready. The drawing cache obtained for the
     * snapshot is released once the blur is complete.
     *
     * @param view          The view that will be snapshotted.
     * @param blurRectInDst A rectangle defining the region of the snapshot that should be kept and
     *                      blurred, or null for the whole snapshot.
     * @return The blurred snapshot of <code>view</code>.
     */
    public Bitmap getBlurredSnapshot(View view, @Nullable Rect blurRectInDst) {
        // Drawing always happens on the main thread. If this is called from another thread, it
        // blocks until that drawing is done.
        DrawingCacheAccessor drawingCacheAccessor = new DrawingCacheAccessor(view);
        try {
            Bitmap bitmap = drawingCacheAccessor.getDrawingCache();

            if (blurRectInDst != null) {
                // Crops in snapshot pixels. left/top are clamped into [0, size], and width/height
                // into what remains. For example, a 300 px wide bitmap with left 250 and width 100
                // gives x=250, w=50. A rect starting at or past the edge yields width 0, which
                // createBitmap rejects.
                bitmap = Bitmap.createBitmap(
                        bitmap,
                        Math.max(0, Math.min(bitmap.getWidth(), blurRectInDst.left)),
                        Math.max(0, Math.min(bitmap.getHeight(), blurRectInDst.top)),
                        Math.max(0, Math.min(bitmap.getWidth() - blurRectInDst.left, blurRectInDst.width())),
                        Math.max(0, Math.min(bitmap.getHeight() - blurRectInDst.top, blurRectInDst.height()))
                );
            }

            // Runs on the calling thread. On the main thread, this blocks the UI for the whole
            // blur.
            blurImage(view.getContext(), MAX_BLUR_RADIUS_PER_PASS, bitmap);
            return bitmap;
        } finally {
            // Runs even if the blur throws, so the posted release is never skipped.
            drawingCacheAccessor.release();
        }
    }

    /**
     * Returns a future that creates a blurred bitmap of a specified {@code view}. The future is
     * cancelled if the view can't be scheduled, and fails if the blur throws; the hidden views are
     * shown again either way.
     * @param view The view whose region of the root view should be blurred.
     * @param viewsToHideBeforeCapture Views that should be hidden before capturing the bitmap of {@code view}'s
     *                                 root view.
     * @return A future that produces a <b>blurred snapshot of {@code view}'s rect relative to it's
     *         root view</b>.
     */
    public ListenableFuture<Bitmap> getBlurredBackground(final View view, View... viewsToHideBeforeCapture) {
        // Hide the views while taking the snapshot, then restore their previous visibilities afterwards
        final ImmutableMap<View, Integer> originalVisibilities;
        {
            // Target and extra views are set INVISIBLE, which keeps their layout space but skips
            // drawing them, so the snapshot shows only what lies behind. Passing a view twice,
            // including the target itself, makes build() throw after views are already hidden.
            // Null entries are rejected by the list builder.
            ImmutableMap.Builder<View, Integer> visibilityMapBuilder = ImmutableMap.builder();
            ImmutableList.Builder<View> viewsBuilder = ImmutableList.builder();
            viewsBuilder.add(viewsToHideBeforeCapture);
            viewsBuilder.add(view);
            for (View v : viewsBuilder.build()) {
                visibilityMapBuilder.put(v, v.getVisibility());
                v.setVisibility(View.INVISIBLE);
            }
            originalVisibilities = visibilityMapBuilder.build();
        }
        // Run on the main thread once the capture is done or has failed.
        final Runnable restoreVisibilities = new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<View, Integer> e : originalVisibilities.entrySet()) {
                    e.getKey().setVisibility(e.getValue());
                }
            }
        };

        final SettableFuture<Bitmap> future = SettableFuture.create();
        // Written on the main thread before the capture is scheduled, then read by the background
        // task of this call alone.
        final Rect viewRect = new Rect();
        // When the view cannot be scheduled, the future is cancelled instead of ever completing.
        if (!ViewUtils.postOrCleanup(view, new Runnable() {
            @Override
            public void run() {
                try {
                    // Measured on the main thread, in root view pixels, then scaled to the
                    // snapshot. The capture and blur then move to the submitted task.
                    ViewUtils.viewop(view).rectInView(view.getRootView(), viewRect);
                    viewRect.set(viewRect.left / SCALE_FACTOR, viewRect.top / SCALE_FACTOR,
                            viewRect.right / SCALE_FACTOR, viewRect.bottom / SCALE_FACTOR);
                    Threading.submitFor(view, new Threading.Task<View>() {
                        @Override
                        public void run(View view) {
                            try {
                                // Called off the main thread. The snapshot step posts its drawing
                                // back to the main thread and waits for it.
                                final Bitmap blurBitmap = getBlurredSnapshot(view.getRootView(), viewRect);
                                blurBitmap.prepareToDraw(); // force bitmap upload to GPU here

                                // Reshow all views on main thread
                                ViewUtils.postOrCleanup(view, new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            restoreVisibilities.run();
                                            future.set(blurBitmap);
                                        } catch (Throwable t) {
                                            future.setException(t);
                                        }
                                    }
                                });
                            } catch (Throwable t) {
                                ViewUtils.postOrCleanup(view, restoreVisibilities);
                                future.setException(t);
                            }
                        }
                    });
                } catch (Throwable t) {
                    restoreVisibilities.run();
                    future.setException(t);
                }
            }
        })) {
            restoreVisibilities.run();
            future.cancel(true);
        }

        return future;
    }

    /**
     * Creates a blurred snapshot of the region behind <code>backgroundTarget</code> and, once it
     * is ready, sets it as that view's background, optionally tinted.
     * @param backgroundTarget The view that should have its blurred background applied to.
     * @param tintColor Optional color tint to apply to the view (useful if the background blur runs
     *                  behind non-opaque UI elements), or 0 for none. This tint is always applied as
     *                  <code>Mode.SRC_ATOP</code>.
     * @param viewsToHideBeforeCapture Views that should be hidden before capturing the bitmap of {@code view}'s
     *                                 root view.
     * @return A future that produces a <b>blurred snapshot of {@code view}'s rect relative to it's
     *         root view</b>.
     */
    public ListenableFuture<Bitmap> setBlurredBackground(final View backgroundTarget, final int tintColor, View... viewsToHideBeforeCapture) {
        ListenableFuture<Bitmap> blurBitmap = getBlurredBackground(backgroundTarget, viewsToHideBeforeCapture);
        // Callback runs on the UI executor because setBackground must run on the main thread.
        Futures.addCallback(blurBitmap, new Threading.FutureCallbackAdapter<Bitmap>() {

            @Override
            public void onSuccess(@Nullable Bitmap result) {
                // Minimum sizes of 0 stop the scaled-down bitmap's intrinsic size from forcing a
                // minimum size on the view. The drawable is stretched to the view's bounds
                // instead.
                backgroundTarget.setBackground(new BitmapDrawable(backgroundTarget.getResources(), result) {

                    @Override
                    public int getMinimumHeight() {
                        return 0;
                    }

                    @Override
                    public int getMinimumWidth() {
                        return 0;
                    }
                });
                // 0 means no tint, so fully transparent black can never be used as a tint.
                if (tintColor != 0) {
                    backgroundTarget.getBackground().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }, ThreadUtil.getUiThreadExecutor());

        return blurBitmap;
    }

    /**
     * Starts an activity with a blurred background. The new activity should call
     * {@link #applyPendingActivityBlur(Activity)} to set the blurred snapshot as its window
     * background. THE NEW ACTIVITY SHOULD HAVE A LAYOUT WITH A TRANSPARENT BACKGROUND OTHERWISE
     * THE BLUR WON'T BE VISIBLE.
     * <br/>
     * The provided Intent is passed to startActivityForResult without a request code, so presumably
     * the desired Activity has been configured before calling this method.
     *
     * @param fromActivity         The activity from which the new activity will be started. The blur is taken of this
     * @param newActivityIntent The new activity's start Intent.
     */
    public void startBlurredActivity(Activity fromActivity, Intent newActivityIntent) {
        // A negative request code makes startActivityForResult behave like startActivity, with no
        // result delivered.
        startBlurredActivityForResult(fromActivity, newActivityIntent, -1);
    }

    /**
     * Same as {@link #startBlurredActivity(Activity, Intent)}, but allows the caller to provide a
     * request code.
     *
     * @see #startBlurredActivity(Activity, Intent)
     */
    public void startBlurredActivityForResult(final Activity fromActivity, final Intent newActivityIntent, final int requestCode) {
        // The snapshot is taken off the main thread. The task uses fromActivity directly rather
        // than its parameter.
        Threading.submitFor(fromActivity, new Threading.Task<Activity>() {
            @Override
            public void run(Activity activity) {
                Bitmap blurredActivity = getBlurredSnapshot(fromActivity);
                // Stored before the new activity starts, so its applyPendingActivityBlur can find
                // it. A second call before it is applied replaces the first drawable.
                pendingBlurDrawable = new BitmapDrawable(fromActivity.getResources(), blurredActivity);
                fromActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fromActivity.startActivityForResult(newActivityIntent, requestCode);
                    }
                });
            }
        });
    }

    private Drawable pendingBlurDrawable;

    /**
     * One-shot: the drawable is handed to the first activity that asks and then cleared. Returns
     * false when nothing is pending.
     */
    public boolean applyPendingActivityBlur(Activity activity) {
        if (pendingBlurDrawable != null) {
            activity.getWindow().setBackgroundDrawable(pendingBlurDrawable);
            pendingBlurDrawable = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renders the view at 1/SCALE_FACTOR size into a fresh bitmap, always on the main thread, for
     * one snapshot.
     */
    private class DrawingCacheAccessor {

        private final View view;
        @Nullable
        private Bitmap drawingCache;

        DrawingCacheAccessor(View view) {
            this.view = view;
        }

        synchronized Bitmap getDrawingCache() {
            while (drawingCache == null) {
                // Off a looper thread, myLooper() is null, so this is false and the draw is
                // posted.
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    obtainDrawingCache();
                } else {
                    // Throws IllegalStateException if the view cannot be scheduled, rather than
                    // waiting forever.
                    Preconditions.checkState(ViewUtils.postOrCleanup(view, new Runnable() {
                        @Override
                        public void run() {
                            obtainDrawingCache();
                        }
                    }), "Unable to schedule view for obtaining drawing cache from the main thread.");

                    // Wait for drawing cache to be created
                    try {
                        // wait() releases this monitor so the synchronized obtainDrawingCache can
                        // run on the main thread and call notifyAll. The loop covers spurious and
                        // interrupted wakeups. A re-post after an interrupt is harmless because
                        // obtainDrawingCache returns early once the bitmap exists.
                        wait();
                    } catch (InterruptedException e) {
                        // Just try again
                    }
                }
            }
            return drawingCache;
        }

        /**
         * Releases the drawing cache. Runs directly on the UI thread, otherwise posts the release
         * to the view.
         */
        synchronized void release() {
            if (drawingCache == null) {
                return;
            } else {
                // Clearing first makes repeated release calls no-ops. The bitmap is dropped, not
                // recycled, because getBlurredSnapshot may return this very bitmap.
                drawingCache = null;
            }
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                releaseDrawingCache(view);
            } else {
                ViewUtils.postOrCleanup(view, new Runnable() {
                    @Override
                    public void run() {
                        releaseDrawingCache(view);
                    }
                });
            }
        }

        /**
         * Walks the whole subtree. It only destroys caches of views that do not keep their drawing
         * cache enabled.
         */
        private synchronized void releaseDrawingCache(View view) {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    releaseDrawingCache(((ViewGroup) view).getChildAt(i));
                }
            }
            if (!view.isDrawingCacheEnabled()) {
                view.destroyDrawingCache();
            }
        }

        private synchronized void obtainDrawingCache() {
            if (drawingCache != null) {
                return;
            }

            // For example, 1080x1920 gives 360x640. A view under 3 px on a side gives a zero
            // dimension, which createBitmap rejects.
            drawingCache = Bitmap.createBitmap(
                    view.getWidth() / SCALE_FACTOR,
                    view.getHeight() / SCALE_FACTOR,
                    Bitmap.Config.ARGB_8888
            );

            Canvas canvas = new Canvas(drawingCache);
            // Scales down so the full-size drawing fits the smaller bitmap.
            canvas.scale(1f / SCALE_FACTOR, 1f / SCALE_FACTOR);
            view.draw(canvas);

            // Wakes the thread blocked in getDrawingCache.
            notifyAll();
        }
    }
}
