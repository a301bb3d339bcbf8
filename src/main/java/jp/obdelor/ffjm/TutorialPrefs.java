/*
 * Singleton that stores tutorial progress in the calling activity's private preferences: whether
 * the tutorial and the opening movie have ended, and which tutorial pattern applies. Each getter
 * reads one key with a default, and each setter writes one key and commits synchronously.
 * Activity.getPreferences keys the file by activity class, so a flag written through one activity
 * is seen only when read through the same activity class.
 */
package jp.obdelor.ffjm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class TutorialPrefs {

    public enum TutorialPattern {
        /**
         * Each pattern is stored by its string value, "1" or "2".
         */
        BEFORE_LOGIN("1"), AFTER_LOGIN("2");

        private String value;

        private TutorialPattern(String _value) {
            this.value = _value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Returns null when nothing matches, including a null value from a never-stored key.
         */
        public static TutorialPattern fromValue(String value) {
            for (TutorialPattern pattern : TutorialPattern.values()) {
                if (pattern.getValue().equals(value)) {
                    return pattern;
                }
            }
            return null;
        }
    }

    private static TutorialPrefs INSTANCE = new TutorialPrefs();

    private TutorialPrefs() {

    }

    public static TutorialPrefs getInstance() {
        return INSTANCE;
    }

    public boolean isTutorialEnd(Activity activity) {
        SharedPreferences prefs = getPreferences(activity);
        return prefs.getBoolean("tutorialEnd", false);
    }

    /**
     * Keys are case-sensitive, so the differing spellings of OpeningMovieEnd and tutorialEnd must
     * stay exact.
     */
    public boolean isOpeningMovieEnd(Activity activity) {
        SharedPreferences prefs = getPreferences(activity);
        return prefs.getBoolean("OpeningMovieEnd", false);
    }

    public void setTutorialEnd(Activity activity, boolean tutorialEnd) {
        SharedPreferences prefs = getPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tutorialEnd", tutorialEnd);
        // commit writes synchronously, so the flag is stored before TutorialActivity starts the
        // game activity.
        editor.commit();
    }

    public void setOpeningMovieEnd(Activity activity, boolean openingMovieEnd) {
        SharedPreferences prefs = getPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("OpeningMovieEnd", openingMovieEnd);
        editor.commit();
    }

    public void setTutorialPattern(Activity activity, TutorialPattern pattern) {
        SharedPreferences prefs = getPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        // pattern must not be null, since its value is read here.
        String value = pattern.getValue();
        editor.putString("TutorialPatternKey", value);
        editor.commit();
    }

    public TutorialPattern getTutorialPattern(Activity activity) {
        SharedPreferences prefs = getPreferences(activity);
        String value = prefs.getString("TutorialPatternKey", null);
        return TutorialPattern.fromValue(value);
    }

    private SharedPreferences getPreferences(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

}
