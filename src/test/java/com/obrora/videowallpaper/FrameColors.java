package com.obrora.videowallpaper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The shipped frames' colours in the settings' order, and a GLUtils shadow that records each
 * bitmap given to texImage2D: its colour at that moment, and the last one given.
 */
@Implements(GLUtils.class)
public class FrameColors {
    public static final int[] SHIPPED = {
            Color.rgb(230, 40, 40), Color.rgb(40, 200, 60), Color.rgb(50, 90, 240), Color.rgb(240, 210, 30)};

    public static Bitmap lastUploaded;
    public static final List<Integer> uploadedColors = new ArrayList<>();

    public static int colorOf(Bitmap frame) {
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    @Implementation
    protected static synchronized void texImage2D(int target, int level, Bitmap bitmap, int border) {
        lastUploaded = bitmap;
        uploadedColors.add(colorOf(bitmap));
    }

    /** The colours uploaded so far, waiting up to ten seconds for at least count of them. */
    public static List<Integer> awaitUploads(int count) throws InterruptedException {
        for (int i = 0; i < 1000 && uploadCount() < count; ++i) {
            Thread.sleep(10);
        }
        synchronized (FrameColors.class) {
            return new ArrayList<>(uploadedColors);
        }
    }

    public static synchronized int uploadCount() {
        return uploadedColors.size();
    }

    public static synchronized void clear() {
        lastUploaded = null;
        uploadedColors.clear();
    }
}
