/*
 * Stand-in for the device's display surface (not app code): under Robolectric a SurfaceView has no
 * surface, so a render thread that waits for one never draws. This shadow gives each SurfaceView a
 * holder whose Surface is valid and whose lockCanvas hands out a Canvas on a Bitmap the size of the
 * view; each frame posted with unlockCanvasAndPost is counted, and the last one kept. A VideoView is
 * a SurfaceView too: DisplaySurface.Video gives it the same display and keeps Robolectric's video
 * shadow (URI, start/stop, completion listener).
 *
 * Use: @Config(shadows = {DisplaySurface.class, DisplaySurface.Video.class}), beside BrowserEngine in
 * the tests and the start.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;

@Implements(SurfaceView.class)
public class DisplaySurface extends ShadowVideoView {
    @RealObject
    private SurfaceView view;
    private volatile Canvas posted;
    private volatile int frames;
    private Bitmap bitmap;
    private final Surface surface = new Surface(new SurfaceTexture(0));

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            int w = Math.max(1, view.getWidth()), h = Math.max(1, view.getHeight());
            if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = canvas;
            frames++;
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** How many frames were posted to the view's surface. */
    public static int frames(SurfaceView view) {
        return ((DisplaySurface) Shadow.extract(view)).frames;
    }

    /** The canvas of the last frame posted to the view's surface, or null before the first. */
    public static Canvas lastFrame(SurfaceView view) {
        return ((DisplaySurface) Shadow.extract(view)).posted;
    }

    /**
     * The display for a VideoView. Robolectric looks up no implementation inherited from a shadow of
     * another class, so the video methods the app uses are declared here again.
     */
    @Implements(VideoView.class)
    public static class Video extends DisplaySurface {
        @Implementation
        @Override
        protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            super.setOnCompletionListener(listener);
        }

        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
        }

        @Implementation
        @Override
        protected void stopPlayback() {
            super.stopPlayback();
        }

        @Implementation
        @Override
        protected boolean isPlaying() {
            return super.isPlaying();
        }
    }
}
