/*
 * Keeps an ordered list of up to five recently used app package names in a serialized file on
 * external storage, with one file per server key. getRecentApps deserializes the list and returns
 * an empty list on any read failure. addRecentApp reads the list through getRecentApps, puts the
 * new name first, skips duplicates and writes the whole list back. Every call reopens the file,
 * and appId is the only state kept between calls.
 */
package com.ralnevan.android.utils.apptoappsso;

import android.os.Environment;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RecentAppsStore {

    /**
     * Server key built from the current server configuration; it selects which file is used.
     */
    private String appId;

    public RecentAppsStore() {
        try {
            // If the SDK is not ready, the error is logged and appId stays null, so string
            // concatenation in getStoragePath puts the text null in the file name.
            appId = Platform.buildServerKey(ServerConfig.getInstance().getRegion(), ServerConfig.getInstance().getServerEnv(), ServerConfig.getInstance()
                    .getServerUsage());
        } catch (SDKException e) {
            Logger.error("RecentAppsLogger", "Ralnevan system is not ready.", e);
        }
    }

    /**
     * The file sits in a hidden directory that addRecentApp creates, and its name ends with appId,
     * so each server key has a separate list.
     */
    private String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.dena/ralnevan/native/apl."
                + appId;
    }

    // Reads the stored list; a corrupted file is deleted and an empty list is returned.
    public final List<String> getRecentApps() {
        ObjectInputStream in;
        ArrayList<String> recentApps = null;
        in = null;
        FileInputStream fileIn = null;
        try {
            try {
                fileIn = new FileInputStream(getStoragePath());
                in = new ObjectInputStream(fileIn) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!ArrayList.class.getName().equals(name) && !String.class.getName().equals(name)) {
                            throw new InvalidClassException(name, "Unexpected class in RecentAppsList");
                        }
                        return super.resolveClass(desc);
                    }
                };
                recentApps = (ArrayList<String>) in.readObject();
            } catch (EOFException e) {
                Logger.error("RecentAppsLogger", "Could not read RecentAppsList.", e);
            } catch (FileNotFoundException e) {
                // Expected before the first addRecentApp call.
                Logger.info("RecentAppsLogger", "RecentAppsList not found.", e);
            } catch (StreamCorruptedException e) {
                Logger.error("RecentAppsLogger", "RecentAppsList is corrupted.", e);
                // Removing the corrupted file lets the next addRecentApp write a fresh one.
                try {
                    File file = new File(getStoragePath());
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e1) {
                    Logger.error("RecentAppsLogger", "Unexpected exception", e1);
                }
            } catch (Exception e) {
                Logger.error("RecentAppsLogger", "Unexpected exception", e);
            }
        } finally {
            // Closing the ObjectInputStream also closes fileIn; fileIn is closed on its own only
            // when the ObjectInputStream constructor failed.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            } else if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (Exception e) {
                }
            }
        }
        if (recentApps != null) {
            Logger.debug("RecentAppsLogger", "getLogs:fetched recent app list:");
            // The loop body is empty; the update clause logs each entry in turn.
            for (Iterator iterator = recentApps.iterator(); iterator.hasNext(); Logger.debug("RecentAppsLogger", (String) iterator
                    .next())) {
                ;
            }
        }
        // Never returns null, so callers can iterate the result directly.
        return recentApps == null ? new ArrayList<String>() : recentApps;
    }

    // Puts the given app first, followed by the previous entries, at most five in all.
    public final void addRecentApp(String appPackageName) {
        // The new name always goes first, and i counts entries already in the list.
        ArrayList<String> recentApps = new ArrayList<String>();
        recentApps.add(appPackageName);
        int MAX_RECENT_APPS_LIST = 5;
        int i = 1;
        for (Iterator iterator = getRecentApps().iterator(); iterator.hasNext();) {
            String app = (String) iterator.next();
            if (!recentApps.contains(app)) {
                recentApps.add(app);
                i++;
            }
            // The limit is checked after each stored entry, so duplicates are not counted: with
            // [a,b,c,d,e] stored, adding c gives [c,a,b,d,e], and adding x gives [x,a,b,c,d].
            if (i >= MAX_RECENT_APPS_LIST) {
                break;
            }
        }

        ObjectOutputStream out = null;
        try {
            try {
                // Failures while creating the directory or file are only logged; the write below
                // is still tried, and any exception it throws is logged at the outer catch.
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/.dena/ralnevan/native");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(getStoragePath());
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (Exception e) {
                Logger.error("RecentAppsLogger", "Unexpected exception", e);
            }
            // Replaces the whole file with the new list.
            out = new ObjectOutputStream(new FileOutputStream(getStoragePath()));
            out.writeObject(recentApps);
        } catch (Exception e) {
            Logger.error("RecentAppsLogger", "Unexpected exception", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
