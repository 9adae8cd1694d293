/*
 * Reads a binary vector image (version, aspect ratio, then path sets with colours, stroke width
 * and closed polylines in unit coordinates) and draws it on an Android Canvas. Each inner PathSet
 * keeps its source path and, on every draw, rebuilds a transformed copy from the outer image's
 * letterboxed width and height plus the caller's offset and scale. Callers need setDimensions
 * before draw, because the inner sets read m_width and m_height, which stay zero until then;
 * setTransform only stores values that the next draw applies.
 */
package com.brisalio.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads vector images from a data stream.
 */
public class VectorImage {
    /**
     * Inner rather than static because setTransform reads the enclosing image's m_width and
     * m_height; one set carries one fill and stroke style shared by all of its closed subpaths.
     */
    private class PathSet {
        private Path m_path = new Path();
        /**
         * Untouched unit-coordinate path, copied into m_path before each transform so transforms
         * never compound.
         */
        private Path m_origPath;
        private Paint m_paint = new Paint();
        private Matrix m_matrix = new Matrix();
        private int m_strokeColor;
        private int m_fillColor;
        private float m_strokeWidth;
        private float m_currentStrokeWidth;

        public PathSet(DataInputStream dis) throws IOException {
            m_strokeColor = colorFromStream(dis);
            m_fillColor = colorFromStream(dis);
            // Stroke width is relative to the image width: a stored 6553 gives about 0.1, so a
            // 200-pixel-wide image at scale 1 strokes at about 20 pixels.
            m_strokeWidth = dis.readInt() / 65535.f;
            m_paint.setStrokeCap(Paint.Cap.ROUND);
            m_paint.setStrokeJoin(Paint.Join.ROUND);

            // readChar is unsigned 16-bit, so this check can only reject a count of zero.
            int nPaths = dis.readChar();
            if (nPaths <= 0)
                throw new IllegalArgumentException("Number of paths <= 0");
            m_origPath = loadPath(dis, nPaths);
        }

        private Path loadPath(DataInputStream dis, int nPaths) throws IOException {
            Path path = new Path();
            for (int iPath = 0; iPath < nPaths; ++iPath) {
                int nPoints = dis.readChar();
                if (nPoints <= 0)
                    throw new IllegalArgumentException("Number of points <= 0.");
                int x = dis.readChar();
                int y = dis.readChar();
                // A stored 32767 maps to 1.0; since readChar can reach 65535, coordinates can run
                // up to about 2.0.
                path.moveTo(x/32767.f, y/32767.f);
                for (int iPoint = 1; iPoint < nPoints; ++iPoint) {
                    x = dis.readChar();
                    y = dis.readChar();
                    path.lineTo(x/32767.f, y/32767.f);
                }
                // Each subpath is closed, so fill and stroke treat every polyline as a polygon.
                path.close();
            }
            return path;
        }

        public void setTransform(float dx, float dy, float scaleX, float scaleY) {
            // Stroke width follows only the horizontal scale, so a different scaleY leaves line
            // thickness unchanged.
            m_currentStrokeWidth = m_strokeWidth * m_width * scaleX;
            m_matrix.reset();
            // Scaling before translating keeps dx and dy in pixels rather than multiplying them by
            // the scale.
            m_matrix.postScale(m_width * scaleX, m_height * scaleY);
            m_matrix.postTranslate(dx, dy);
            m_path.set(m_origPath);
            m_path.transform(m_matrix);
        }

        private void draw(Canvas canvas) {
            // Fill is drawn before stroke so the outline lands on top; a colour with zero alpha
            // skips its pass, and the shared Paint gets its colour and style set on each pass.
            if (Color.alpha(m_fillColor) > 0) {
                m_paint.setColor(m_fillColor);
                m_paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(m_path, m_paint);
            }
            if (Color.alpha(m_strokeColor) > 0) {
                m_paint.setStrokeWidth(m_currentStrokeWidth);
                m_paint.setColor(m_strokeColor);
                m_paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(m_path, m_paint);
            }
        }
    }

    public static int colorFromStream(DataInputStream dis) throws IOException {
        // The stream stores R, G, B, A; they are reordered here into the argument order Color.argb
        // takes.
        int r = dis.readUnsignedByte();
        int g = dis.readUnsignedByte();
        int b = dis.readUnsignedByte();
        int a = dis.readUnsignedByte();
        return Color.argb(a, r, g, b);
    }

    private List<PathSet> m_pathSets;
    private float m_height;
    private float m_width;
    private float m_aspect;
    private float m_offsetX;
    private float m_offsetY;
    private float m_scaleX;
    private float m_scaleY;
    private float m_dx;
    private float m_dy;

    public VectorImage(DataInputStream dis) throws IOException {
        m_pathSets = new ArrayList<PathSet>();
        m_offsetX = 0;
        m_offsetY = 0;
        // Header layout: version int that must be 1, aspect as an int divided by 65535 (131070
        // gives 2.0), then a count of path sets.
        int version = dis.readInt();
        if (version != 1)
            throw new IllegalArgumentException("Bad vector image version: " + version);
        m_aspect = dis.readInt()/65535.f;
        int nPathSets = dis.readInt();
        if (nPathSets <= 0)
            throw new IllegalArgumentException("Number of paths <= 0.");
        for (int i = 0; i < nPathSets; ++i) {
            m_pathSets.add(new PathSet(dis));
        }
    }

    public void setDimensions(float w, float h) {
        // view with width w, height h, aspect ratio r
        float r = m_aspect;
        // Letterbox fit. With aspect 2 and a 100x100 view, w/h is 1, so width is 100, height is 50
        // and offsetY is 25, offsetX 0. When h is zero, w/h is infinite or NaN and falls to the
        // else branch.
        if ((w/h) < r) {
            // we are too tall
            m_width = w;
            m_height = w / r;
            m_offsetX = 0;
            m_offsetY = (h - m_height) / 2;
        }
        else {
            // Too wide or exact: height fills the view, so aspect 2 in a 300x100 view gives width
            // 200, height 100 and offsetX 50.
            m_width = h * r;
            m_height = h;
            m_offsetX = (w - m_width) / 2;
            m_offsetY = 0;
        }
    }

    public void draw(Canvas canvas, RectF rect) {
        for (int i = 0; i < m_pathSets.size(); ++i) {
            // Every call rebuilds each set from the stored offset and scale, and sets draw in
            // stream order, so later ones paint over earlier ones.
            m_pathSets.get(i).setTransform(m_dx, m_dy, m_scaleX, m_scaleY);
            m_pathSets.get(i).draw(canvas);
        }
    }

    public void setTransform(float dx, float dy, float scaleX, float scaleY) {
        // Only stores the values; nothing is recomputed until the next draw.
        m_dx = dx;
        m_dy = dy;
        m_scaleX = scaleX;
        m_scaleY = scaleY;
    }

    public float getWidth() {
        return m_width;
    }

    public float getHeight() {
        return m_height;
    }

    public float getOffsetX() {
        return m_offsetX;
    }

    public float getOffsetY() {
        return m_offsetY;
    }

}
