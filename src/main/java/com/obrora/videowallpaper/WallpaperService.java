/*
 * Plays a frame sequence as a live wallpaper. The engine reads a JSON settings asset and collects
 * the "image" string of each object in its "images" array. It hands that list, through a
 * SequentialFramesPool, to a VideoRenderer sized to the screen, which draws continuously. The
 * renderer is released when the engine is destroyed.
 */
package com.obrora.videowallpaper;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import com.obrora.videowallpaper.framespool.SequentialFramesPool;
import com.obrora.videowallpaper.renderer.VideoRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallpaper service rendering the frame sequence listed in the settings asset.
 */
public class WallpaperService extends GLWallpaperService {
    /**
     * Folder passed to the renderer; the pool itself opens each listed name as an asset path
     * exactly as given.
     */
    protected String _folder = "frames";

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    class WallpaperEngine extends GLWallpaperService.GLEngine {
        VideoRenderer renderer;
        public WallpaperEngine() {
            super();

            try {
                // The asset name comes from a string resource; the Scanner with delimiter \A
                // returns the whole stream as one token.
                InputStream inputStream = getBaseContext().getAssets().open(getBaseContext().getString(R.string.settingsFileName));
                JSONObject settings = new JSONObject((new Scanner(inputStream,"UTF-8")).useDelimiter("\\A").next());
                inputStream.close();
                ArrayList<String> images = new ArrayList<String>();
                JSONArray imagesJson = settings.getJSONArray("images");
                for (int i = 0; i < imagesJson.length(); ++i) {
                    // Each element must be an object with a string "image"; a missing key throws
                    // JSONException and aborts the whole setup.
                    images.add(imagesJson.getJSONObject(i).getString("image"));
                }

                renderer = new VideoRenderer(getBaseContext(), _folder,
                        new SequentialFramesPool(getBaseContext(), images));
                DisplayMetrics metrics = getBaseContext().getResources().getDisplayMetrics();
                renderer.setScreenSize(metrics.widthPixels, metrics.heightPixels);
                setRenderer(renderer);
                // Continuous mode redraws back to back instead of on request, so frames advance
                // with no outside trigger.
                setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            } catch (IOException e) {
                // On either failure neither the renderer nor the render mode is set and the field
                // stays null, which onDestroy allows for.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (renderer != null) {
                renderer.release();
            }
            renderer = null;
        }
    }
}
