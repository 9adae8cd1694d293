/*
 * Builds a VectorImage from a hand-written byte stream holding one filled square path, then checks
 * both drawing and fitting. One test draws it into a real bitmap and reads pixels; the other sets
 * different area sizes and reads the offsets that centre the image. The stream built by
 * leftHalfOfASquare must follow the order in which the VectorImage constructor reads it.
 */
package com.brisalio.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// The default (legacy) graphics mode leaves the bitmap blank; native mode really draws.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorImageTest {

    @Test
    public void fillsItsPathWithTheFillColour() throws Exception {
        VectorImage image = leftHalfOfASquare();
        // A square image in a 100×100 area fills it with no offset, so a pixel with x below 50
        // falls in the filled half.
        image.setDimensions(100, 100);
        image.setTransform(0, 0, 1, 1);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(bitmap), new RectF(0, 0, 100, 100));

        // (10, 10) and (40, 90) lie in the left half; (75, 50) in the right half keeps the
        // bitmap's transparent start, and the stroke adds nothing because its colour is fully
        // transparent.
        assertEquals(Color.BLUE, bitmap.getPixel(10, 10));
        assertEquals(Color.BLUE, bitmap.getPixel(40, 90));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(75, 50));
    }

    @Test
    public void aNewFitCentresOnBothSides() throws Exception {
        VectorImage image = leftHalfOfASquare();
        // Worked numbers: a square image in a 400×100 area fits at 100×100, centred at (400 − 100)
        // / 2 = 150 across; in 100×400 it is 0 across and 150 down.
        image.setDimensions(400, 100);
        assertEquals(150, image.getOffsetX(), 0);
        image.setDimensions(100, 400);
        assertEquals(0, image.getOffsetX(), 0);
        assertEquals(150, image.getOffsetY(), 0);
    }

    /**
     * Layout in reading order: three header ints, then per path set a stroke and a fill RGBA byte
     * quad, an int stroke width, a path count and a point count as 16-bit chars, then the points
     * as x, y pairs.
     */
    private static VectorImage leftHalfOfASquare() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);                          // version
        out.writeInt(65535);                      // aspect 1.0
        out.writeInt(1);                          // one path set
        out.write(new byte[] {0, 0, 0, 0});       // stroke r,g,b,a: transparent, not drawn
        out.write(new byte[] {0, 0, (byte) 255, (byte) 255}); // fill: opaque blue
        out.writeInt(0);                          // stroke width
        out.writeChar(1);                         // one path
        out.writeChar(4);                         // of four points: the left half of the unit square
        int[] xy = {0, 0, 16383, 0, 16383, 32767, 0, 32767};
        // writeChar writes each value as two big-endian bytes, so values up to 65535 fit unsigned.
        for (int v : xy) out.writeChar(v);

        return new VectorImage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }
}
