package jp.telravan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import jp.b.a.swf.SwfCharacter;
import jp.telravan.player.view.PlayerView;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    @Test
    public void startWaitsForLayoutThenPausesResumesAndStops() throws Exception {
        PlayerView view = new PlayerView(RuntimeEnvironment.getApplication());
        SwfCharacter movie = view.getSWFParser().parse(new ByteArrayInputStream(new TestSwf().showFrame().bytes()));

        view.start(movie, new TouchConfig());
        assertFalse(view.isPlaying());
        view.layout(0, 0, 200, 100);
        assertTrue(view.isPlaying());

        view.pause();
        assertTrue(view.isPlaying());
        view.resume();
        view.stop();
        assertFalse(view.isPlaying());
    }
}
