package jp.b.a.swf;

import jp.norvetra.action.Action;
import jp.telravan.Key;

/**
 * A BUTTONCONDACTION: actions run on a button state transition or a key press.
 */
public class ButtonCondAction {
    public final Action[] actions;
    public final Key key;
    /** on(press): OverUpToOverDown */
    public final boolean keyPress;
    /** on(release): OverDownToOverUp */
    public final boolean keyRelease;

    public ButtonCondAction(Action[] actions, boolean idleToOverUp, boolean idleToOverDown,
                            boolean overUpToIdle, boolean overUpToOverDown, boolean overDownToIdle,
                            boolean overDownToOverUp, boolean overDownToOutDown, boolean outDownToOverDown,
                            boolean outDownToIdle, Key key) {
        this.actions = actions;
        this.key = key;
        this.keyPress = overUpToOverDown;
        this.keyRelease = overDownToOverUp;
    }
}
