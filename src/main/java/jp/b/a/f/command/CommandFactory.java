/*
 * Singleton that hands out rendering commands. Commands that carry data (transform, path, text,
 * clip-group start) are built new on each call. The stateless end-clip and save/restore-transform
 * commands come back as shared instances from the getters.
 */
package jp.b.a.f.command;

import jp.telravan.parse.PaintState;
import jp.telravan.shape.TextFieldTag;
import jp.b.a.swf.SwfMatrix;

public class CommandFactory {
    private static final CommandFactory INSTANCE = new CommandFactory();

    public static CommandFactory getInstance() {
        return INSTANCE;
    }

    /**
     * These commands hold no state, so a single instance can be reused in any number of command
     * lists.
     */
    private Command endClipGroupCommand = new EndClipGroupCommand();
    private Command saveCommand = new SaveCommand();
    private Command restoreCommand = new RestoreCommand();
    private Command saveTransformCommand = new SaveTransformCommand();
    private Command restoreTransformCommand = new RestoreTransformCommand();

    public Command createTransform(SwfMatrix transMatrix) {
        return new TransformCommand(transMatrix);
    }

    public Command	createDrawPath(PaintState path) {
        return new DrawPathCommand(path);
    }

    public Command getSaveTransform() {
        return this.saveTransformCommand;
    }

    public Command getRestoreTransform() {
        return this.restoreTransformCommand;
    }

    public Command createFillText(TextFieldTag text, String string) {
        return new FillTextCommand(text, string);
    }

    /**
     * Built new on each call because BeginClipGroupCommand gathers paths and caches its merged
     * clip.
     */
    public Command createBeginClipGroup() {
        return new BeginClipGroupCommand();
    }

    public Command getEndClipGroup() {
        return this.endClipGroupCommand;
    }
}
