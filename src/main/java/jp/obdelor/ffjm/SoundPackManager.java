/*
 * Downloads a zip of sound files from the game server and unpacks it into a sound_package folder
 * in the app's private files, then finds files there by sound type and name. startDownload shows a
 * progress dialog that can't be cancelled and requests the base URL plus PACKAGE_PATH. On success
 * the bytes go to install, which first wipes the folder. A failed request, or an IOException
 * during install, shows the info error dialog, and a failed install also removes whatever it
 * wrote. getSoundFile looks under bgm or se, and startDelete clears the whole folder.
 */
package jp.obdelor.ffjm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.ErrorDialogs;
import jp.obdelor.webqroom.SoundFileProvider;

import org.apache.http.Header;

/**
 * サウンドパッケージ。ゲームサーバーの zip (bgm/名前, se/名前) を端末に置き、
 * BgmPlayer と SoundEffectManager にそのファイルを渡します。
 */
public class SoundPackManager implements SoundFileProvider {

    static final String PACKAGE_PATH = "/_sound_package";
    private static final String DIRECTORY = "sound_package";

    private final File root;

    public SoundPackManager(Context context) {
        root = new File(context.getFilesDir(), DIRECTORY);
    }

    @Override
    public File getSoundFile(String name, SoundType type) {
        // BGM maps to the bgm subfolder and any other type to se; for example, BGM with
        // "title.ogg" gives <files>/sound_package/bgm/title.ogg.
        File file = new File(new File(root, type == SoundType.BGM ? "bgm" : "se"), name);
        // Null tells the caller that no packaged file exists, which covers a pack that was never
        // installed and a path that names a directory.
        return file.isFile() ? file : null;
    }

    /**
     * サウンドパッケージをダウンロードして置き換えます。
     */
    public static void startDownload(final BaseGameActivity activity) {
        final SoundPackManager soundPack = new SoundPackManager(activity);
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.show();
        String url = activity.getGameConfig().getBaseUrl() + PACKAGE_PATH;
        activity.getHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                dialog.dismiss();
                try {
                    soundPack.install(body);
                } catch (IOException e) {
                    // install has already wiped the old pack, so a failure part way leaves a
                    // partial tree; deleting it here leaves no pack at all.
                    soundPack.delete();
                    showError(activity);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                dialog.dismiss();
                showError(activity);
            }
        });
    }

    /**
     * 置いたサウンドパッケージを消します。以後はアプリ内のサウンドが鳴ります。
     */
    public static void startDelete(BaseGameActivity activity) {
        new SoundPackManager(activity).delete();
    }

    private static void showError(BaseGameActivity activity) {
        ErrorDialogs.showInfoDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    void install(byte[] zip) throws IOException {
        // Old files go first so that names missing from the new zip don't linger.
        delete();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Folders are skipped because parents are created from each file's path, and names
                // containing ".." are skipped so that no written path climbs above root through a
                // parent step.
                if (entry.isDirectory() || entry.getName().contains("..")) {
                    continue;
                }
                File file = new File(root, entry.getName());
                // The result of mkdirs is not checked; a folder that can't be created shows up as
                // an IOException from the FileOutputStream.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    // read returns -1 at the end of the current entry, which ends this loop before
                    // getNextEntry moves on to the next entry.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    void delete() {
        deleteRecursively(root);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; listFiles
     * gives null for a plain file or a missing path, which then goes straight to delete.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
