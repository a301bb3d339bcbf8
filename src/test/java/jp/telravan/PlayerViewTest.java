/*
 * Tests PlayerView on its own and inside the game. The first test plays a one-frame movie built by
 * TestSwf. It checks that start only begins playing once the view has a size, and how pause,
 * resume and stop change isPlaying. The second test serves a movie with two lines of known width
 * from GameFixture and opens it through the game's sleipnir command. It then compares the stroke
 * widths on the last drawn canvas with the lines' widths scaled to the view.
 */
package jp.telravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.b.a.swf.SwfCharacter;
import jp.obdelor.ffjm.Ffjm;
import jp.obdelor.webqroom.GameFixture;
import jp.obdelor.webqroom.WebqroomApplication;
import jp.obdelor.webqroom.v1.V1WebqroomActivity;
import jp.telravan.player.view.PlayerView;

import standin.DisplaySurface;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    @Test
    public void startWaitsForLayoutThenPausesResumesAndStops() throws Exception {
        PlayerView view = new PlayerView(RuntimeEnvironment.getApplication());
        // A movie with only a shown frame and no shapes.
        SwfCharacter movie = view.getSWFParser().parse(new ByteArrayInputStream(new TestSwf().showFrame().bytes()));

        view.start(movie, new TouchConfig());
        // start alone does not play while the view has no size.
        assertFalse(view.isPlaying());
        view.layout(0, 0, 200, 100);
        // The 200 x 100 layout is what starts playback.
        assertTrue(view.isPlaying());

        view.pause();
        // pause keeps isPlaying true; only stop ends it.
        assertTrue(view.isPlaying());
        view.resume();
        view.stop();
        assertFalse(view.isPlaying());
    }

    @Test
    @Config(application = WebqroomApplication.class, shadows = {DisplaySurface.class, DisplaySurface.Video.class})
    public void linesOfTheGamesMovieAreDrawnAtTheirWidth() throws Exception {
        try (GameFixture server = new GameFixture()) {
            // a 300 x 200 px stage; lines 200 and 20 twips (10 px and 1 px of the stage) wide
            server.answer("/swf/lines.swf", new TestSwf().stage(6000, 4000)
                    .lineShape(1, 1000, 1000, 5000, 1000, 200).lineShape(2, 1000, 3000, 5000, 3000, 20)
                    .place(1, 1, null, 0, 0).place(2, 2, null, 0, 0).showFrame().bytes());
            V1WebqroomActivity game = GameFixture.startGame();
            // The fragment's path decodes to /swf/lines.swf, which the fixture answers.
            GameFixture.open(game, "ffjm:///sleipnir#swf=%2Fswf%2Flines.swf");
            PlayerView flash = ((Ffjm) game.getGameConfig()).getSwfPlayer().getFlashView();
            // Waits for the first drawn frame, for up to the 10 seconds of GameFixture.waitFor.
            GameFixture.waitFor(() -> DisplaySurface.frames(flash) > 0);

            // the frame's canvas is scaled from twips to the view's pixels, and so are the widths it strokes at
            float pixelsPerTwip = Math.min(flash.getWidth() / 6000f, flash.getHeight() / 4000f);
            ShadowCanvas frame = shadowOf(DisplaySurface.lastFrame(flash));
            List<Float> widths = new ArrayList<Float>();
            for (int i = 0; i < frame.getPathPaintHistoryCount(); i++) {
                Paint paint = frame.getDrawnPathPaint(i);
                // Only opaque black strokes count as the two lines; any other paints drawn are
                // ignored.
                if (paint.getStyle() == Paint.Style.STROKE && paint.getColor() == 0xff000000) {
                    // Widths under a pixel are counted as 1.
                    widths.add(Math.max(1, paint.getStrokeWidth() * pixelsPerTwip));
                }
            }
            assertEquals(2, widths.size());
            // When width is the tighter side, 10 px of a 300 px stage becomes 10 × w / 300, e.g.
            // 10.67 at w = 320, written here as 10.7 × w / 320.
            assertEquals(10.7f * flash.getWidth() / 320, widths.get(0), 0.5f);
            // The 1 px line scales the same way, to 1.067 at w = 320, with a smaller tolerance.
            assertEquals(1.07f * flash.getWidth() / 320, widths.get(1), 0.2f);
        }
    }
}
