/*
 * Pairs a movie clip with the actions to run against it, so both travel together as one unit.
 */
package jp.telravan;

import java.util.Arrays;

import jp.norvetra.action.Action;
import jp.b.a.render.MovieClip;

public class ActionBag {

    public ActionBag(MovieClip mc, Action[] actions) {
        this.clip = mc;
        this.actions = actions;
    }

    public MovieClip clip;

    public Action[] actions;

    @Override
    public String toString() {
        // A null clip or null action array is simply left out of the text.
        return "SWFActionBag ["
                + (clip != null ? "mc=" + clip.absoluteName + ", " : "")
                + (actions != null ? "actions=" + Arrays.toString(actions)
                        : "") + "]";
    }
}
