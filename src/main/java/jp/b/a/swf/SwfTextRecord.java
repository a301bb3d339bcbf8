/*
 * Immutable text record holding a font id, a color, offsets, a font size, a glyph count and glyph
 * entries. The boxed Integer fields can hold null, unlike the primitive glyph count, and the glyph
 * array is stored as passed.
 */
package jp.b.a.swf;

public class SwfTextRecord {
    public final Integer fontId;
    public final SwfColor color;
    public final Integer xOffset;
    public final Integer yOffset;
    public final Integer fontSize;
    public final short glyphCount;
    public final SwfGlyphEntry[] glyphs;

    public SwfTextRecord(Integer fontId, SwfColor color, Integer xOffset, Integer yOffset, Integer fontSize, short glyphCount, SwfGlyphEntry[] glyphs) {
        this.fontId = fontId;
        this.color = color;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.fontSize = fontSize;
        this.glyphCount = glyphCount;
        this.glyphs = glyphs;
    }
}
