/*
 * Plays background music through one shared instance that holds a queue of Track objects, each
 * wrapping its own prepared MediaPlayer. playBgm and playPlaylist build all their tracks first;
 * then stopAll releases the old ones, the new tracks are queued, and startNext makes the head of
 * the queue current. When a track finishes playing, its completion callback releases it and starts
 * the next one. Players come from the SoundFileProvider given to setSoundProvider, or else from
 * the app's raw resources.
 */
package jp.obdelor.webqroom;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * BGMを鳴らすクラスです
 */
public class BgmPlayer {

    private static String TAG = BgmPlayer.class.getSimpleName();

    /**
     * The static setSoundProvider writes into this one object, so the provider applies to every
     * track built afterwards.
     */
    private static final BgmPlayer INSTANCE = new BgmPlayer();

    /** ロード済みのトラック */
    private List<Track> queue = new ArrayList<Track>();

    /** 現在再生しているトラック */
    private Track current = null;

    /** ポーズ状態かどうか */
    private Boolean paused = false;

    /** 音楽ファイルの提供を行うプロバイダ */
    private SoundFileProvider soundProvider;

    /** コンストラクタ */
    private BgmPlayer() {
    }

    /** インスタンスの取得 */
    public static BgmPlayer getInstance() {
        return INSTANCE;
    }

    /** 音楽ファイルの提供インスタンスを与える。 */
    public static void setSoundProvider(SoundFileProvider provider) {
        getInstance().soundProvider = provider;
    }

    /**
     * トラックを読み込んで再生する
     * 
     * @param context コンテキスト
     * @param name トラック名
     * @param times 0以外の場合はループ再生
     * @param volume 音量(0.0-1.0)
     */
    public void playBgm(Context context, String name, final float volume, int times) {
        // Building the Track loads and prepares its player at once, so an unknown name returns
        // here before the running music is touched.
        final Track track = new Track(context, name);
        if (!track.isPrepared()) {
            return;
        }
        // Track.equals compares names only, so asking for the music that is already current keeps
        // it playing and just frees the new player.
        if ((current != null) && (current.equals(track))) {
            track.release();
            return;
        }
        // Only zero versus non-zero counts: times of 1 and 5 both loop, while 0 plays once, after
        // which the completion callback finds the queue empty and the music ends.
        track.setLooping(times != 0);
        track.setVolume(volume, volume);
        track.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });

        // stopAll also clears paused, so a new request plays even after pause().
        stopAll();
        queue.add(track);
        // Otherwise the track is only queued with current left null, and resume() acts on current
        // alone.
        if (AppUtils.isRingerNormal(context)) {
            startNext();
        }
    }

    /**
     * トラックプレイリストを流します
     * 
     * @param context コンテキスト
     * @param tracks トラック名の配列
     * @param volume 音量(0.0-1.0)
     */
    public void playPlaylist(Context context, String[] tracks, float volume) {
        List<Track> items = new ArrayList<Track>();
        // Joins the names with colons, e.g. {"a","b"} gives "a:b"; every track is renamed to this,
        // so the check below matches the list at any point in it.
        StringBuffer nameBuf = new StringBuffer();
        for (String name : tracks) {
            if (nameBuf.length() > 0) {
                nameBuf.append(":");
            }
            nameBuf.append(name);
        }
        String playlistName = nameBuf.toString();
        if ((current != null) && (current.getName().equals(playlistName))) {
            // プレイリストがアクティブである
            return;
        }

        for (int i = 0; i < tracks.length; i++) {
            String name = tracks[i];
            Track track = new Track(context, name);
            // One missing track aborts the whole list: players built so far are freed and the
            // current music keeps playing.
            if (!track.isPrepared()) {
                for (Track item : items) {
                    item.release();
                }
                return;
            }
            // Only the last track loops: with three names, i = 2 gives 3 == tracks.length, so
            // tracks one and two hand over through onTrackCompleted, and the third stays current
            // because a looping player restarts instead of completing.
            track.setLooping((i + 1) == tracks.length);
            track.setVolume(volume, volume);
            track.setName(playlistName);
            track.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onTrackCompleted();
                }
            });
            items.add(track);
        }

        stopAll();
        queue.addAll(items);
        if (AppUtils.isRingerNormal(context)) {
            startNext();
        }
    }

    /** 現在のトラックを含むすべてのトラックを停止して解放する */
    public void stopAll() {
        paused = false;
        releaseCurrent();

        for (Track track : queue) {
            track.release();
        }
        queue.clear();
    }

    /** 現在再生中のトラックをポーズ状態にします */
    public void pause() {
        paused = true;
        if (current != null) {
            current.pause();
        }
    }

    /**
     * 一時停止されているトラックを再開します
     * 
     * @param context コンテキスト
     */
    public void resume(Context context) {
        paused = false;
        if (AppUtils.isRingerNormal(context)) {
            if (current != null) {
                current.play();
            }
        }
    }

    /**
     * Acts only when nothing is current; the head is read but stays in the queue until
     * releaseCurrent removes it, and while paused it becomes current without sound until resume().
     */
    private void startNext() {
        if (current == null && queue.size() > 0) {
            current = queue.get(0);
            if (!paused) {
                current.play();
            }
        }
    }

    private void onTrackCompleted() {
        releaseCurrent();
        startNext();
    }

    private void releaseCurrent() {
        if (current != null) {
            current.stop();
            current.release();
            // List.remove matches by Track.equals, that is by name; playlist tracks share one
            // name, but current came from index 0, so the first match is current itself.
            queue.remove(current);
            current = null;
        }
    }

    /** 音楽ファイルを表す構造体 */
    private class Track {

        private MediaPlayer player;
        private String name;

        public Track(Context context, String name) {
            this.name = name;
            player = createPlayer(context, name);
        }

        public boolean equals(Object other) {
            return this.name.equals(((Track) other).getName());
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isPrepared() {
            return player != null;
        }

        public void release() {
            // Afterwards isPrepared returns false and any player call on this Track fails.
            player.release();
            player = null;
        }

        public void setLooping(boolean looping) {
            player.setLooping(looping);
        }

        public void setOnCompletionListener(OnCompletionListener listener) {
            player.setOnCompletionListener(listener);
        }

        public void setVolume(float left, float right) {
            player.setVolume(left, right);
        }

        public void play() throws IllegalStateException {
            player.start();
        }

        public void stop() throws IllegalStateException {
            // Ends with the player released; releaseCurrent then calls release(), which clears the
            // field.
            player.stop();
            player.reset();
            player.release();
        }

        public void pause() throws IllegalStateException {
            player.pause();
        }

        private MediaPlayer createPlayer(Context context, String name) {

            FileInputStream mediaStream = null;
            MediaPlayer mediaPlayer = null;

            // ダウンロードデータから音楽ファイルを検索
            if (soundProvider != null) {
                File audioFile = soundProvider.getSoundFile(name, SoundFileProvider.SoundType.BGM);
                if (audioFile != null) {
                    try {
                        mediaStream = new FileInputStream(audioFile);
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(mediaStream.getFD());
                        // prepare() is synchronous, so the player is ready to start, and the
                        // descriptor may be closed once setDataSource has returned.
                        mediaPlayer.prepare();
                        mediaStream.close();
                    } catch (IOException e) {
                        // Any I/O failure frees the partial player and stream and nulls
                        // mediaPlayer, so the raw-resource lookup below still runs.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        if (mediaStream != null) {
                            try {
                                mediaStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                        mediaPlayer = null;
                    }
                }
            }

            // ダウンロードデータからメディアファイルが見つからない場合はアプリ内の資源を参照する。見つからない場合はnullを返値とする。
            if (mediaPlayer == null) {
                int resId = AppUtils.getRawResourceId(context, name);
                if (resId > 0) {
                    try {
                        // MediaPlayer.create returns a prepared player or null, and null leaves
                        // the track unprepared.
                        mediaPlayer = MediaPlayer.create(context, resId);
                    } catch (Resources.NotFoundException e) {
                    }
                }
            }

            return mediaPlayer;
        }

    }

}
