/*
 * Draws a string using a text field's settings through the renderer, with the current matrix and
 * color transform.
 */
package jp.b.a.f.command;

import jp.b.a.render.RenderContext;
import jp.telravan.shape.TextFieldTag;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

public class FillTextCommand implements Command {
    private TextFieldTag font;
    private String text;

    public FillTextCommand(TextFieldTag font, String text) {
        this.font = font;
        this.text = text;
    }

    @Override
    public String toString() {
        return "FillTextCommand [text=" + text + "]";
    }

    @Override
    public void execute(RenderContext context, SwfMatrix transMatrix, SwfColorTransform colorTransform, boolean clip) {
        // Text never adds to a clip shape, so in clip mode this command does nothing at all.
        if (clip) {
            return;
        }
        context.renderer.drawText(context, transMatrix, colorTransform, font, text);
    }
}
