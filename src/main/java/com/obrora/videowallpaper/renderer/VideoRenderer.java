package com.obrora.videowallpaper.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.obrora.videowallpaper.framespool.SequentialFramesPool;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the pool's frames in order, looping, each scaled to the screen. Draws through the static
 * GLES calls on the GL thread, not through the GL10 argument.
 */
public class VideoRenderer implements GLSurfaceView.Renderer,
        SequentialFramesPool.ChunkLoadedListener {

    private Context _context;
    private String _folder;
    private SequentialFramesPool _framesPool;
    private int _screenWidth;
    private int _screenHeight;
    private int _textureId;
    private boolean _hasFrame;
    private int _frameNum;
    /**
     * Set once the pool's first load has ended: a getFrame before that breaks the pool's state.
     */
    private volatile boolean _chunkLoaded;

    public VideoRenderer(Context context, String folder, SequentialFramesPool framesPool) {
        _context = context;
        _folder = folder;
        _framesPool = framesPool;
        _framesPool.setChunkLoadedListener(this);
        _framesPool.init();
    }

    public void setScreenSize(int width, int height) {
        _screenWidth = width;
        _screenHeight = height;
    }

    @Override
    public void onChunkLoaded() {
        _chunkLoaded = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES10.glGenTextures(1, textures, 0);
        _textureId = textures[0];
        _hasFrame = false;
        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, _textureId);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
        GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
        GLES10.glEnable(GLES10.GL_TEXTURE_2D);
        GLES10.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES10.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!_chunkLoaded) {
            return;
        }
        Bitmap frame = _framesPool.getFrame(_frameNum);
        if (++_frameNum >= _framesPool.getFramesCount()) {
            _frameNum = 0;
        }
        // A frame that failed to load is null: the last one stays on screen.
        if (frame != null) {
            GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, _textureId);
            GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, frame, 0);
            // The whole bitmap, flipped: GL's rows run bottom up.
            int[] crop = {0, frame.getHeight(), frame.getWidth(), -frame.getHeight()};
            GLES11.glTexParameteriv(GLES10.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
            _hasFrame = true;
        }
        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
        if (_hasFrame) {
            GLES11Ext.glDrawTexfOES(0f, 0f, 0f, _screenWidth, _screenHeight);
        }
    }

    public void release() {
        _framesPool.release();
    }
}
