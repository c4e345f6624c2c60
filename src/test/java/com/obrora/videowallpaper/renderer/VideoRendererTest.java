package com.obrora.videowallpaper.renderer;

import static org.junit.Assert.assertEquals;

import com.obrora.videowallpaper.FrameColors;
import com.obrora.videowallpaper.framespool.SequentialFramesPool;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameColors.class)
public class VideoRendererTest {

    @Test
    public void passesOverAFrameThatFailedToLoad() throws Exception {
        FrameColors.clear();
        VideoRenderer renderer = new VideoRenderer(RuntimeEnvironment.getApplication(), "frames",
                new SequentialFramesPool(RuntimeEnvironment.getApplication(),
                        Arrays.asList("frames/frame1.png", "frames/missing.png", "frames/frame3.png")));
        renderer.setScreenSize(1080, 1920);
        renderer.onSurfaceCreated(null, null);
        for (int i = 0; i < 500 && FrameColors.uploadCount() < 4; ++i) {
            renderer.onDrawFrame(null);
            Thread.sleep(16);
        }
        List<Integer> colors = FrameColors.awaitUploads(4);
        renderer.release();

        int first = FrameColors.SHIPPED[0];
        int third = FrameColors.SHIPPED[2];
        assertEquals(Arrays.asList(first, third, first, third), colors.subList(0, 4));
    }
}
