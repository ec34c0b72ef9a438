/*
 * Stand-in for Android's screen surface, which Robolectric's SurfaceView does not give: its
 * holder hands out a canvas over a bitmap of the screen's size, shows each finished frame, and
 * calls surfaceCreated and surfaceChanged once the window shows, as Android does.
 */
package com.brivanix.library.plugin.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowScreenSurface extends ShadowSurfaceView {

    @RealObject
    private SurfaceView surfaceView;
    private Screen screen;

    public static class Screen extends FakeSurfaceHolder {
        private final Bitmap back;
        private final Bitmap shown;
        private int frames;

        Screen(int width, int height) {
            back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(back);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            new Canvas(shown).drawBitmap(back, 0, 0, null);
            frames++;
            notifyAll();
        }

        /** A copy of what the screen shows now. */
        public synchronized Bitmap shown() {
            return shown.copy(Bitmap.Config.ARGB_8888, false);
        }

        /** Waits up to the given time for the game to post another frame. */
        public synchronized boolean awaitFrame(long millis) throws InterruptedException {
            int seen = frames;
            long end = System.currentTimeMillis() + millis;
            while (frames == seen && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return frames != seen;
        }

        void show() {
            for (SurfaceHolder.Callback callback : getCallbacks()) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, back.getWidth(),
                        back.getHeight());
            }
        }
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        if (screen == null) {
            DisplayMetrics metrics = surfaceView.getResources().getDisplayMetrics();
            screen = new Screen(metrics.widthPixels, metrics.heightPixels);
        }
        return screen;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                ((Screen) getHolder()).show();
            }
        });
    }
}
