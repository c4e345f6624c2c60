package com.obrora.videowallpaper.framespool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obrora.videowallpaper.FrameColors;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SequentialFramesPoolTest {
    private static final String[] SHIPPED = {
            "frames/frame1.png", "frames/frame2.png", "frames/frame3.png", "frames/frame4.png"};

    private final Semaphore loads = new Semaphore(0);

    private SequentialFramesPool startPool(String... frames) throws InterruptedException {
        SequentialFramesPool pool = new SequentialFramesPool(RuntimeEnvironment.getApplication(), Arrays.asList(frames));
        pool.setChunkLoadedListener(loads::release);
        pool.init();
        awaitLoad();
        return pool;
    }

    /** The listener is told when each background load ends; the next swap needs it done. */
    private void awaitLoad() throws InterruptedException {
        assertTrue("chunk loaded", loads.tryAcquire(10, TimeUnit.SECONDS));
    }

    @Test
    public void handsOutFramesInOrderFromTheFirstAndWraps() throws Exception {
        SequentialFramesPool pool = startPool(SHIPPED);
        for (int i = 0; i < 6; ++i) {
            assertEquals("frame " + i, FrameColors.SHIPPED[i % 4], FrameColors.colorOf(pool.getFrame(i % 4)));
            if (i > 0) {
                awaitLoad();
            }
        }
    }

    @Test
    public void aFrameAskedForDuringTheFirstLoadIsTheFirstFrame() throws Exception {
        CountDownLatch decoding = new CountDownLatch(1);
        CountDownLatch slowDecodeEnds = new CountDownLatch(1);
        SequentialFramesPool pool = new SequentialFramesPool(RuntimeEnvironment.getApplication(), new AbstractList<String>() {
            @Override
            public String get(int index) {
                decoding.countDown();
                try {
                    slowDecodeEnds.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return SHIPPED[index];
            }

            @Override
            public int size() {
                return SHIPPED.length;
            }
        });
        pool.init();
        assertTrue(decoding.await(10, TimeUnit.SECONDS));
        FutureTask<Bitmap> first = new FutureTask<>(() -> pool.getFrame(0));
        Thread render = new Thread(first);
        render.start();
        while (render.getState() != Thread.State.BLOCKED && render.isAlive()) {
            Thread.sleep(1);
        }
        slowDecodeEnds.countDown();
        assertEquals(FrameColors.SHIPPED[0], FrameColors.colorOf(first.get(10, TimeUnit.SECONDS)));
    }

    @Test
    public void getFrameBeforeInitThrows() {
        SequentialFramesPool pool = new SequentialFramesPool(RuntimeEnvironment.getApplication(), Arrays.asList(SHIPPED));
        assertThrows(IllegalStateException.class, () -> pool.getFrame(0));
    }

    @Test
    public void aMissingFileLeavesItsSlotEmptyAndTheNextFramesCome() throws Exception {
        SequentialFramesPool pool = startPool("frames/frame1.png", "frames/missing.png", "frames/frame3.png");
        assertEquals(FrameColors.SHIPPED[0], FrameColors.colorOf(pool.getFrame(0)));
        assertNull(pool.getFrame(1));
        awaitLoad();
        assertEquals(FrameColors.SHIPPED[2], FrameColors.colorOf(pool.getFrame(2)));
    }

    @Test
    public void releaseRecyclesTheFramesItHolds() throws Exception {
        SequentialFramesPool pool = startPool(SHIPPED);
        Bitmap front = pool.getFrame(0);
        pool.release();
        assertTrue(front.isRecycled());
    }
}
