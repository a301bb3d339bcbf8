/*
 * Plays a bundled movie full screen when the page calls window.ffjm.playMovie(name). execute()
 * maps the name to a raw resource, shows an overlay holding a VideoView and a skip button, hides
 * the game view and starts the video. Finishing the video or pressing skip hides the overlay and
 * shows the game view again.
 */
package jp.obdelor.ffjm.commands;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

import jp.obdelor.a11000023.lite.R;
import jp.obdelor.webqroom.BaseGameActivity;

public class MovieCommand extends BaseCommand {

  private static final String TAG = MovieCommand.class.getSimpleName();

  /**
   * Only "opening" is registered, so execute() ignores any other name.
   */
  private Map<String, Integer> movieResources = new HashMap<String, Integer>();
  private VideoView videoView;
  private View overlayView;

  public MovieCommand() {
    movieResources.put("opening", R.raw.movie_opening);
  }

  @Override
  public String getPath() {
    return "/play_movie";
  }

  @Override
  public String getScript() {
    return "if(!window." + getGameName() + "){" +
    "window." + getGameName() + "={};}" +
    "window." + getGameName() + ".playMovie=function(name){" +
    "location.href='" + getScheme() + "://" + getPath() + "#name=' + " +
    "encodeURIComponent(name);}";
  }

  @Override
  public void execute(final BaseGameActivity activity, Map<String, String> params) {
    String name = params.get("name");
    // A missing name param gives a null key, which HashMap.get also answers with null, so it is
    // ignored as well.
    Integer resourceId = movieResources.get(name);

    if (resourceId == null) {
      // Unknown movie name.
      return;
    }

    if (overlayView == null) {
      LayoutInflater inflater = activity.getLayoutInflater();
      overlayView = inflater.inflate(R.layout.video, null);
      // The overlay and its listeners are built and added as a content view on the first call
      // only; later calls just make the same overlay visible.
      activity.addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      videoView = (VideoView) overlayView.findViewById(R.id.videoView);
      videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          hideOverlay(activity);
        }
      });

      Button skipButton = (Button) overlayView.findViewById(R.id.videoSkipButton);
      skipButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          videoView.stopPlayback();
          hideOverlay(activity);
        }
      });
    } else {
      overlayView.setVisibility(View.VISIBLE);
    }

    // Hide webView while playing movie.
    activity.getGameView().setViewVisibility(View.INVISIBLE);

    Uri uri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + resourceId);
    videoView.setVideoURI(uri);
    videoView.start();
  }

  private void hideOverlay(BaseGameActivity activity) {
    overlayView.setVisibility(View.GONE);
    // Show WebView again after hiding overlays.
    activity.getGameView().setViewVisibility(View.VISIBLE);
  }
}
