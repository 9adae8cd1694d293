/*
 * Hosts image pages in a ViewAnimator and keeps each page's image sized to fit the animator.
 * Single-argument and indexed addView accept only ImageAnimationView children, and each gets the
 * current size when it is added if one is known, and again when the animator's size changes. A
 * page shrinks its bitmap to fit, insets it by a padding, works out centering margins, and places
 * its image with those margins during layout.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

public class ImageViewAnimator extends ViewAnimator {
    /**
     * Last size from onSizeChanged; stays zero until the first sizing, which tells addView whether
     * a size is known yet.
     */
    private int m_width;
    private int m_height;

    public ImageViewAnimator(final Context context) {
        super(context);
    }

    public ImageViewAnimator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * On the first sizing every existing child gets the size; on later changes only the child
     * currently shown is resized, and the others keep the size they had.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        m_width = w;
        m_height = h;
        if (oldw == 0 && oldh == 0) {
            for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
                ((ImageAnimationView) getChildAt(childIndex)).setSize(w, h);
            }
        } else if (getCurrentView() != null) {
            ((ImageAnimationView) getCurrentView()).setSize(w, h);
        }
    }

    /**
     * Rejects any other view type before adding it; the size is pushed only once both dimensions
     * are non-zero.
     */
    @Override
    public void addView(final View child, final int index) {
        if (!(child instanceof ImageAnimationView)) {
            throw new IllegalArgumentException("View must be of type AnimationView");
        }
        super.addView(child, index);
        if ((m_width != 0) && (m_height != 0)) {
            ((ImageAnimationView) child).setSize(m_width, m_height);
        }
    }

    @Override
    public void addView(final View child) {
        if (!(child instanceof ImageAnimationView)) {
            throw new IllegalArgumentException("View must be of type ImageAnimationView.");
        }
        super.addView(child);
        if ((m_width != 0) && (m_height != 0)) {
            ((ImageAnimationView) child).setSize(m_width, m_height);
        }
    }

    /**
     * A page holding one ImageView whose size and centering margins come from setSize.
     */
    public static class ImageAnimationView extends RelativeLayout {
        protected ImageView m_imageView;
        /**
         * Subtracted twice from the limiting side, and only when the image has to shrink.
         */
        private int m_padding;
        /**
         * Centering insets written by setSize and read by onLayout.
         */
        protected int m_verticalMargin;
        protected int m_horizontalMargin;

        public ImageAnimationView(final Context context, final Bitmap toImage, final int bkgrnd, final int padding) {
            super(context);
            init(context, toImage, bkgrnd, padding);
        }

        /**
         * The bitmap must give the ImageView a drawable, because setSize reads its intrinsic size;
         * FIT_XY stretches the bitmap to whatever bounds setSize chooses.
         */
        private void init(final Context context, final Bitmap toImage, final int bkgrnd, final int padding) {
            m_imageView = new ImageView(context);
            m_imageView.setImageBitmap(toImage);
            m_imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            m_imageView.setBackgroundResource(bkgrnd);
            m_imageView.setId(1);
            addView(m_imageView);
            m_padding = padding;
        }

        /**
         * Takes the smaller of the two scale factors so the whole image fits; an image that
         * already fits keeps its natural size and gets no padding. For a 400x300 image in a
         * 200x300 box with padding 10, the scale is 0.5, giving 200x150, then 180 wide and 135
         * high, with margins 10 and 82.
         */
        protected void setSize(final int width, final int height) {
            final int imageWidth = m_imageView.getDrawable().getIntrinsicWidth();
            final int imageHeight = m_imageView.getDrawable().getIntrinsicHeight();

            // find scale that makes picture fit in holding box.
            final float xscale = width / (float) imageWidth;
            final float yscale = height / (float) imageHeight;
            float scale = xscale;
            if (!(scale <= yscale)) {
                scale = yscale;
            }

            int newWidth = imageWidth;
            int newHeight = imageHeight;

            // Only shrink (and apply padding) when the image does not fit.
            if (scale < 1) {
                newWidth = (int) (newWidth * scale);
                newHeight = (int) (newHeight * scale);

                final float imageAspectRatio = imageWidth / (float) imageHeight;

                // The side whose scale was limiting loses the padding, and the other side is
                // recomputed from the image's aspect ratio.
                if (xscale <= yscale) {
                    newWidth = newWidth - (2 * m_padding);
                    newHeight = (int) (newWidth / imageAspectRatio);
                } else {
                    newHeight = newHeight - (2 * m_padding);
                    newWidth = (int) (newHeight * imageAspectRatio);
                }
            }

            // Integer division drops any odd pixel, so an odd leftover such as 201 - 180 gives a
            // margin of 10.
            m_horizontalMargin = (width - newWidth) / 2;
            m_verticalMargin = (height - newHeight) / 2;
            final LayoutParams params = new LayoutParams(newWidth, newHeight);
            m_imageView.setLayoutParams(params);
        }

        @Override
        protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
            super.onLayout(changed, l, t, r, b);
            // Places the image inset by the margins from setSize, widened by the image's own
            // padding on each side, in this view's own coordinates (l and t are in the parent's).
            m_imageView.layout(m_horizontalMargin - m_imageView.getPaddingLeft(), m_verticalMargin
                    - m_imageView.getPaddingTop(), r - l - m_horizontalMargin + m_imageView.getPaddingRight(), b - t
                    - m_verticalMargin + m_imageView.getPaddingBottom());
        }
    }
}
