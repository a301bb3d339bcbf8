/*
 * Base class for the display tags here. It stores the tag type and supplies do-nothing defaults
 * (null bounds, no placement, no variable, no rendering) that subclasses override. It also builds
 * single glyph shapes for text drawing.
 */
package jp.telravan.shape;

import jp.telravan.PlayerContext;
import jp.b.a.render.MovieClip;
import jp.b.a.render.PlaceObject;
import jp.b.a.render.RenderContext;
import jp.b.a.render.RenderEffect;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.FillType;
import jp.b.a.swf.SwfColor;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfFillStyle;
import jp.b.a.swf.SwfLineStyle;
import jp.b.a.swf.SwfMatrix;
import jp.b.a.swf.SwfShapeData;

public abstract class Tag implements DisplayTag {

    /**
     * TextFieldTag also uses this value as its key in the render context's label map.
     */
    protected final int tagType;

    public Tag(int tagType) {
        this.tagType = tagType;
    }

    @Override
    public int getTagType() {
        return tagType;
    }

    @Override
    public Bounds getBounds() {
        return null;
    }

    @Override
    public Bounds getBoundsWith(PlaceObject placeObject, RenderContext context) {
        return null;
    }

    @Override
    public void place(MovieClip parent, PlaceObject placeObject, boolean isInit,
            RenderContext context) {
    }

    @Override
    public String getVariableName(RenderContext context,
            MovieClip movieClip) {
        return null;
    }

    @Override
    public void render(RenderContext context, boolean stroked,
            SwfMatrix matrix, SwfColorTransform colorTransform, String text) {
    }

    @Override
    public RenderEffect toDisplayObject(SwfMatrix originalMatrix) {
        return null;
    }

    // builds the font's glyph shape with a single solid fill in the given color
    protected StyledShape createGlyph(PlayerContext factory, FontTag font, int i,
            SwfColor color) {
        // i indexes font.glyphShapes and must be in range. The shape gets one solid fill of the
        // given color and SwfLineStyle.EMPTY for its lines.
        SwfShapeData glyphs = font.glyphShapes[i];
        SwfFillStyle[] fillStyles = new SwfFillStyle[] { new SwfFillStyle(
                FillType.SolidFill, color, null, -1, null) };
        return new StyledShape(factory, 0, null, fillStyles,
                SwfLineStyle.EMPTY, glyphs.records);
    }
}
