/*
 * Keeps two bitmap windows over an ordered list of asset images. getFrame serves the front window,
 * and a single loader thread fills the background window with the frames that follow. The loader
 * decodes them in parallel on a separate pool of low-priority threads. When a request falls
 * outside the front window, the arrays swap, the window start moves on, wrapping to frame 0 after
 * the last frame, and another background load is queued. Window fields change only under
 * _lockObject, which the loader holds for a whole load; init() must run before getFrame, and
 * release() stops both thread pools and recycles the bitmaps.
 */
package com.obrora.videowallpaper.framespool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Frames pool, optimized for sequential image loading.
 */
public class SequentialFramesPool {

    /**
     * Called on the loader thread, with the pool lock held, after a load in which no wait was
     * interrupted.
     */
    public interface ChunkLoadedListener {
        public void onChunkLoaded();
    }

    /**
     * Slots per window; with 1 the front holds only the current frame and the background holds the
     * next.
     */
    public static final int POOL_SIZE = 1;
    private Bitmap[] _frontFramePool;
    private Bitmap[] _backgroundFramePool;
    /**
     * Filled slots per window; a front size of 0 is how the loader detects the first load.
     */
    private int _frontPoolSize;
    private int _backgroundPoolSize;
    /**
     * Index, in the frame list, of the frame in each window's slot 0.
     */
    private int _frontPoolFrameStart;
    private int _backgroundPoolFrameStart;
    private int _framesCount;
    private List<String> _frames;
    private Context _context;
    private Boolean _lockObject;
    private ChunkLoadedListener _listener;

    /**
     * Decode and loader threads run at minimum priority so that loading yields to other threads.
     */
    private static final class ProcessPriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }

    /**
     * Decodes frames poolFrameOffset+from through poolFrameOffset+to-1 into background slots from
     * through to-1. It reads _backgroundFramePool when it runs; the array cannot swap meanwhile
     * because the loader waiting on it holds the lock.
     */
    private class LoadImageCallable implements Callable<Boolean> {

        private int from;
        private int to;
        private int poolFrameOffset;
        public LoadImageCallable(int from, int to, int poolFrameOffset) {
            this.from = from;
            this.to = to;
            this.poolFrameOffset = poolFrameOffset;
        }

        @Override
        public Boolean call() {
            InputStream inputStream;
            try {
                for (int i = from; i < to; ++i) {
                    // An IOException stops this range at the failing frame, and slots decoded
                    // before it keep their bitmaps.
                    String fileName = _frames.get(poolFrameOffset + i);
                    inputStream = _context.getAssets().open(fileName);
                    _backgroundFramePool[i] = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    ExecutorService _executorService;
    /**
     * Runs the loads: a load waits for its decodes on _executorService, so it must not hold one of
     * that pool's threads.
     */
    private ExecutorService _loaderService;

    /**
     * Only sets up empty windows; no thread exists and no bitmap is decoded until init(). The list
     * is kept as given and its size is fixed here.
     */
    public SequentialFramesPool(Context context, List<String> frames) {
        _lockObject = true;
        _frontFramePool = new Bitmap[POOL_SIZE];
        _backgroundFramePool = new Bitmap[POOL_SIZE];
        _frontPoolSize = _backgroundPoolSize = 0;
        _frontPoolFrameStart = _backgroundPoolFrameStart = 0;
        _context = context;
        _frames = frames;
        _framesCount = frames.size();
    }

    public int getFramesCount() {
        return _framesCount;
    }

    public void setChunkLoadedListener(ChunkLoadedListener listener) { _listener = listener; }

    public void init() {

        // One decoding thread per reported processor, at least one.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        if (availableProcessors <= 0)
            availableProcessors = 1;

        _executorService = Executors.newFixedThreadPool(availableProcessors, new ProcessPriorityThreadFactory ());
        _loaderService = Executors.newSingleThreadExecutor(new ProcessPriorityThreadFactory());
        _loadFrames();
    }

    public Bitmap getFrame(int frameNum) {
        if (_executorService == null)
            throw new IllegalStateException("Call init() first!");

        // Frames must be requested in order: outside the front window the pools swap and slot 0 of
        // the new front is returned, whatever frameNum was. The window is read under the lock, so a
        // load in progress, which may move it, ends first.
        synchronized (_lockObject) {
            int poolFrameNum = frameNum - _frontPoolFrameStart;
            if (poolFrameNum >= _frontPoolSize || poolFrameNum < 0) {
                // Example with three frames: the front holds frame 2 (start 2), so getFrame(0)
                // gives -2. The swap moves the start to 3, which wraps to 0, and returns the
                // preloaded frame 0.
                _swapPools();
                // Only queues the next background load, which runs on the loader thread once this
                // lock is free.
                _loadFrames();
                poolFrameNum = 0;
            }

            return _frontFramePool[poolFrameNum];
        }
    }

    /**
     * Frees one front slot's bitmap before the array is reused for loading; frames outside the
     * window, or already cleared, are ignored.
     */
    public void recycleFrame(int frameNum) {
        synchronized (_lockObject) {
            int poolFrameNum = frameNum - _frontPoolFrameStart;
            if (poolFrameNum >= _frontPoolSize || poolFrameNum < 0)
                return;

            if (_frontFramePool[poolFrameNum] != null) {
                _frontFramePool[poolFrameNum].recycle();
                _frontFramePool[poolFrameNum] = null;
            }
        }
    }

    private void _swapPools() {
        synchronized (_lockObject) {
            _syncSwapPools();
        }
    }

    /**
     * The caller must hold the lock. Both starts advance by the old background size, then the
     * sizes swap; e.g. front start 0 and back start 1, each of size 1, become front start 1 and
     * back start 2.
     */
    private void _syncSwapPools() {
        Bitmap[] backgroundPoolTmp = _backgroundFramePool;
        _backgroundFramePool = _frontFramePool;
        _frontFramePool = backgroundPoolTmp;

        _frontPoolFrameStart += _backgroundPoolSize;
        _backgroundPoolFrameStart += _backgroundPoolSize;
        int poolSize = _backgroundPoolSize;
        _backgroundPoolSize = _frontPoolSize;
        _frontPoolSize = poolSize;

        // This matches the background load, which already wrapped its offset to 0, so the next
        // load starts right after the front.
        if (_frontPoolFrameStart >= _framesCount) {
            _frontPoolFrameStart = 0;
            _backgroundPoolFrameStart = _backgroundPoolSize;
        }
    }

    private void _loadFrames() {
        _loaderService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (_lockObject) {
                    boolean result = _loadBackgroundPool(_backgroundPoolFrameStart);
                    boolean resultFirst = true;
                    //once initialising - fill front pool with frames as well
                    if (_frontPoolSize == 0) {
                        // Subtracting the background size cancels the swap's advance, so the front
                        // starts at 0 holding frame 0. Before: front start 0 goes to -1, and the
                        // swap brings it back to 0 while the background start becomes 1.
                        _frontPoolFrameStart -= _backgroundPoolSize;
                        _syncSwapPools();
                        resultFirst = _loadBackgroundPool(_backgroundPoolFrameStart);
                    }

                    if (_listener != null && result && resultFirst) {
                        _listener.onChunkLoaded();
                    }
                }
            }
        });
    }

    private boolean _loadBackgroundPool(int poolStartIndex) {
        long now = System.currentTimeMillis();

        // Only the local offset wraps; _backgroundPoolFrameStart keeps its value until the swap
        // wraps it.
        int poolFrameOffset = poolStartIndex;
        if (poolFrameOffset >= _framesCount)
            poolFrameOffset = 0;
        _backgroundPoolSize = 0;
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        if (availableProcessors <= 0)
            availableProcessors = 1;

        // Splits the slots over the processors. With POOL_SIZE 1 and four processors, 1/4 is 0, so
        // bulkSize becomes 1; one task loads slot 0, and at i = 1 the check below ends the loop.
        int bulkSize = POOL_SIZE / availableProcessors;
        if (bulkSize == 0)
            bulkSize = POOL_SIZE;

        ArrayList<LoadImageCallable> list = new ArrayList<LoadImageCallable>();
        for (int i = 0; i < availableProcessors; ++i) {
            if ((i + 1) * bulkSize > POOL_SIZE)
                break;

            int from = i * bulkSize;
            int to = (i + 1) * bulkSize;
            // Cuts the range at the list's end; e.g. five frames from offset 4 gives to = 1.
            if (to + poolFrameOffset > _framesCount)
                to = _framesCount - poolFrameOffset;

            if (to > from)
                list.add(new LoadImageCallable(from, to, poolFrameOffset));
            // With an empty frame list, to is 0, so the size stays 0 and nothing is decoded.
            _backgroundPoolSize = Math.max(_backgroundPoolSize, to);
        }

        try {
            // Blocks the loader, still holding the lock, until every range ends; the tasks'
            // results are not read, so only an interrupt makes this return false.
            _executorService.invokeAll(list);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }

        Log.d("Load time", Long.toString(System.currentTimeMillis() - now));
        return true;
    }

    /**
     * Drops queued loads and interrupts the one in progress; once it has ended, the decoding threads
     * stop and the frames are recycled.
     */
    public void release() {
        _loaderService.shutdownNow();
        try {
            _loaderService.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        _executorService.shutdown();
        _releasePool(_backgroundFramePool);
        _releasePool(_frontFramePool);
    }

    /**
     * Null slots are skipped, so a slot already cleared by recycleFrame is not recycled again.
     */
    private void _releasePool(Bitmap[] pool) {
        for (int i = 0; i < pool.length; ++i) {
            if (pool[i] != null) {
                pool[i].recycle();
                pool[i] = null;
            }
        }
    }
}
