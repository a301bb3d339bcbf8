/*
 * Plays short sound effects by name from a map of SoundEntry objects, each holding its own
 * single-stream SoundPool with one loaded sound. loadSounds fills or refreshes entries, playSound
 * plays an entry or loads it when it can't be played, and stopAll and releaseFinished stop or free
 * entries. The sound file is sought first through the SoundFileProvider given to setSoundProvider,
 * then among the app's raw resources.
 */
package jp.obdelor.webqroom;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SEを鳴らすクラスです。
 */
public class SoundEffectManager {

    private static String TAG = SoundEffectManager.class.getSimpleName();

    /** マネージャのインスタンス */
    private static final SoundEffectManager INSTANCE = new SoundEffectManager();

    /** 鳴らすサウンドのマップ。サウンド名をキーとする */
    private Map<String, SoundEntry> sounds = new HashMap<String, SoundEntry>();

    /** 外から指定する音楽ファイルの提供を行うProvider */
    private SoundFileProvider soundProvider;

    /** コンストラクタ */
    private SoundEffectManager() {
    }

    /** シングルトンを取得する */
    public static SoundEffectManager getInstance() {
        return INSTANCE;
    }

    /** SE資源ファイルの提供インスタンスを与える。 */
    public static void setSoundProvider(SoundFileProvider provider) {
        getInstance().soundProvider = provider;
    }

    /**
     * ファイルをロードします
     * 
     * @param names ファイル名
     */
    public void loadSounds(Context context, String[] names) {
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            SoundEntry entry = sounds.get(name);
            if (entry != null) {
                // A reloaded name reuses its pool: the old sound is unloaded and the release mark
                // cleared, so releaseFinished keeps the entry one more round.
                entry.unload();
                entry.setLooping(false);
            } else {
                entry = new SoundEntry();
            }
            if (entry.load(context, name)) {
                sounds.put(name, entry);
            } else {
                // A name that can't be loaded is dropped from the map and its pool released,
                // whether it was new or already present.
                sounds.remove(name);
                entry.release();
            }
        }
    }

    /**
     * 音を鳴らします。
     * 
     * @param context コンテキスト
     * @param name ファイル名
     * @param volume 音量
     */
    public void playSound(Context context, String name, float volume) {
        if (!AppUtils.isRingerNormal(context)) {
            stopAll();
            return;
        }

        SoundEntry entry = sounds.get(name);
        // A missing entry, or one whose play returns no stream, is loaded again instead; this call
        // stays silent, and a later call can play it.
        boolean played = (entry != null) && entry.play(volume);
        if (!played) {
            loadSounds(context, new String[] {
                name
            });
        }
    }

    /** ロードした音を全て停止します */
    public void stopAll() {
        for (String key : sounds.keySet()) {
            sounds.get(key).stop();
        }
    }

    /** 前回の呼び出し以降に再ロードされていないエントリを解放し、残りのエントリに印を付ける */
    public void releaseFinished() {
        // Two-phase cleanup keyed on the looping flag: after loading A and B, a first call marks
        // both; if loadSounds then reloads only A, a second call frees and removes B and marks A
        // again.
        Iterator<Map.Entry<String, SoundEntry>> iter = sounds.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, SoundEntry> entry = iter.next();
            SoundEntry soundEntry = entry.getValue();
            if (soundEntry.isLooping()) {
                soundEntry.unload();
                soundEntry.release();

                iter.remove();
                continue;
            }
            soundEntry.setLooping(true);
        }
    }

    private class SoundEntry {
        private SoundPool pool;
        private int soundId;
        private int streamId;

        /** 解放対象の印が付いているか否か */
        private boolean looping;

        public SoundEntry() {
            // A maxStreams of 1 keeps at most one stream of this sound playing at a time.
            pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            // -1 means nothing has been loaded or played yet; load, play, stop and unload treat
            // only ids above zero as valid.
            soundId = -1;
            streamId = -1;
            looping = false;
        }

        /**
         * ファイルをロードします
         */
        public boolean load(Context context, String name) {
            soundId = -1;

            // ダウンロードデータから音楽ファイルを検索
            if (soundProvider != null) {
                File audioFile = soundProvider.getSoundFile(name, SoundFileProvider.SoundType.SE);
                if (audioFile != null) {
                    soundId = pool.load(audioFile.getPath(), 1);
                }
            }

            // アプリ内の資源も参照する
            int resId = AppUtils.getRawResourceId(context, name);
            // The raw resource is tried only when the provider gave no file or its load returned
            // no id.
            if (resId > 0 && soundId <= 0) {
                try {
                    soundId = pool.load(context, resId, 1);
                } catch (Resources.NotFoundException e) {
                }
            }

            return soundId > 0;
        }

        public boolean play(float volume) {
            // streamId is kept so stop() can halt this play; SoundPool.play returns 0 on failure,
            // which is reported here as false.
            streamId = pool.play(soundId, volume, volume, 0, 0, 1.0f);
            return streamId > 0;
        }

        public final void release() {
            pool.release();
        }

        public void stop() {
            // Only the most recent stream of this entry is stopped.
            if (streamId > 0) {
                pool.stop(streamId);
            }
        }

        public final boolean unload() {
            return soundId > 0 ? pool.unload(soundId) : false;
        }

        public boolean isLooping() {
            return looping;
        }

        public void setLooping(boolean looping) {
            this.looping = looping;
        }

    }

}
