/*
 * Turns text records into a flat list of drawing commands once, at construction, and render
 * replays that list in order. Each glyph is drawn from the font found by id in state.entries,
 * scaled by the current font size and positioned at the running x/y offset. The whole list sits
 * inside a begin/end clip group. When a matrix is given, the list is also wrapped in a
 * save/transform … restore pair.
 */
package jp.telravan.shape;

import java.util.ArrayList;
import java.util.List;

import jp.b.a.f.command.Command;
import jp.b.a.f.command.CommandFactory;
import jp.b.a.render.PlaceObject;
import jp.b.a.render.RenderContext;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;
import jp.b.a.swf.SwfGlyphEntry;
import jp.b.a.swf.SwfTextRecord;
import jp.telravan.parse.RenderState;

public class StrokeShape extends Tag {
    public final Bounds style;
    public final Command[] drawers;

    public StrokeShape(RenderState state, int type, Bounds bounds, SwfMatrix mat, SwfTextRecord[] records) {
        super(type);
        this.style = bounds;
        this.drawers = buildDrawers(state, mat, records);
    }

    @Override
    public Bounds getBounds() {
        return style;
    }

    @Override
    public Bounds getBoundsWith(PlaceObject place, RenderContext render) {
        return style;
    }

    /**
     * A record only changes the font, color, offsets or size that it sets (non-null fields). Those
     * values carry over to later records until a record replaces them.
     */
    private Command[] buildDrawers(RenderState state, SwfMatrix mat, SwfTextRecord[] records) {
        CommandFactory ef = state.owner.pool;
        List<Command> drawers = new ArrayList<Command>();
        if (mat != null) {
            drawers.add(ef.getSaveTransform());
            drawers.add(ef.createTransform(mat));
        }
        drawers.add(ef.createBeginClipGroup());
        Integer xOffset = 0;
        Integer yOffset = 0;
        FontTag font = null;
        SwfColor color = null;
        Integer fontSize = null;
        for (int ri = 0; ri < records.length; ++ri) {
            SwfTextRecord record = records[ri];
            if (record.fontId != null) {
                // The entry stored under this id is cast to FontTag; any other kind of entry fails
                // the cast.
                font = (FontTag) state.entries.get(record.fontId.intValue());
            }
            if (record.color != null) {
                color = record.color;
            }
            if (record.xOffset != null) {
                xOffset = record.xOffset;
            }
            if (record.yOffset != null) {
                yOffset = record.yOffset;
            }
            if (record.fontSize != null) {
                fontSize = record.fontSize;
            }
            // Glyph units are scaled by fontSize/1024, so size 20 gives 0.01953125. The first
            // record must set fontSize, because unboxing a null size throws.
            float textScale = fontSize / 1024f;
            for (SwfGlyphEntry glyph : record.glyphs) {
                // Each glyph gets its own save/transform/restore, so scale and offset apply to
                // that glyph only and do not pile up.
                drawers.add(ef.getSaveTransform());
                drawers.add(ef.createTransform(SwfMatrix.create(0f, 0f, textScale, textScale, xOffset, yOffset)));
                drawers.add(createGlyph(state, font, glyph.glyphIndex, color));
                drawers.add(ef.getRestoreTransform());
                // Only x moves between glyphs. With advances 100 and 120 starting at x 0, glyphs
                // land at 0 and 100 and x ends at 220, which carries into the next record unless
                // that record sets xOffset.
                xOffset += glyph.advance;
            }
        }
        drawers.add(ef.getEndClipGroup());
        if (mat != null) {
            drawers.add(ef.getRestoreTransform());
        }
        return drawers.toArray(new Command[drawers.size()]);
    }

    @Override
    public void render(RenderContext render, boolean previous, SwfMatrix mat, SwfColorTransform xform, String name) {
        Command[] drawers;
        for (int l = (drawers = this.drawers).length, i = 0; i < l; ++i) {
            Command command = drawers[i];
            command.execute(render, mat, xform, previous);
        }
    }
}
