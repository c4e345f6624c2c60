package com.obrora.videowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.SurfaceHolder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the wallpaper as Android does and watches what it draws. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameColors.class)
public class WallpaperServiceTest {

    @Test
    public void playsTheShippedFramesInOrderLoopingAndReleasesThem() throws Exception {
        FrameColors.clear();
        Engine engine = Robolectric.setupService(WallpaperService.class).onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        List<Integer> colors = FrameColors.awaitUploads(6);
        engine.onVisibilityChanged(false);

        assertTrue("drew " + colors.size() + " frames", colors.size() >= 6);
        for (int i = 0; i < colors.size(); ++i) {
            assertEquals("frame " + i, FrameColors.SHIPPED[i % 4], (int) colors.get(i));
        }
        Thread.sleep(100);
        int shown = FrameColors.uploadCount();
        Thread.sleep(200);
        assertEquals("hidden, it stops drawing", shown, FrameColors.uploadCount());

        engine.onDestroy();
        assertTrue(FrameColors.lastUploaded.isRecycled());
    }
}
