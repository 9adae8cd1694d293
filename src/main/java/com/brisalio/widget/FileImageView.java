/*
 * An ImageView whose picture comes from a file path, decoded synchronously into a full-size bitmap
 * on the calling thread.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import javax.annotation.Nullable;

/**
 * An ImageView that shows an image file.
 */
public class FileImageView extends ImageView {

    public FileImageView(Context context) {
        super(context);
    }

    public FileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the file's image, or nothing for a null or unreadable file. */
    public void setFile(@Nullable File file) {
        // BitmapFactory.decodeFile returns null for a file it cannot decode, so an unreadable file
        // clears the image just as a null file does.
        setImageBitmap(file == null ? null : BitmapFactory.decodeFile(file.getPath()));
    }
}
