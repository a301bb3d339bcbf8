/*
 * Holds a font's glyph outlines and, for DefineFont2, its code table, ascent, descent and advance
 * table, under the tag id passed to Tag.
 */
package jp.telravan.shape;

import jp.b.a.swf.SwfShapeData;

/**
 * A font (DefineFont / DefineFont2): glyph outlines, and for DefineFont2 the
 * code table and layout.
 */
public class FontTag extends Tag {
    public final SwfShapeData[] glyphShapes;
    public final char[] codeTable;
    public final short ascent;
    public final short descent;
    public final short[] advanceTable;

    /**
     * Short form for a plain DefineFont: every flag is false, there is no name, code table or
     * advance table, ascent and descent are 0, and the glyph count comes from the outline array.
     */
    public FontTag(int id, SwfShapeData[] glyphShapes) {
        this(id, false, false, false, false, false, false, false, false, (short) 0, (short) 0, null,
                glyphShapes.length, glyphShapes, null, (short) 0, (short) 0, (short) 0, null);
    }

    public FontTag(int id, boolean hasLayout, boolean jis, boolean smallText, boolean ansi,
            boolean wideOffsets, boolean wideCodes, boolean italic, boolean bold, short languageCode,
            short nameLen, String fontName, int numGlyphs, SwfShapeData[] glyphShapes, char[] codeTable,
            short ascent, short descent, short leading, short[] advanceTable) {
        super(id);
        this.glyphShapes = glyphShapes;
        this.codeTable = codeTable;
        this.ascent = ascent;
        this.descent = descent;
        this.advanceTable = advanceTable;
    }
}
