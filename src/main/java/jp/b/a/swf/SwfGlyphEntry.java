/*
 * Immutable pair set once by the constructor, advance first and glyph index second; nothing else
 * is stored.
 */
package jp.b.a.swf;

/**
 * グリフエントリ(GLYPHENTRY: 送り幅とグリフ番号)
 */
public class SwfGlyphEntry {
    public final int advance;

    public final int glyphIndex;

    public SwfGlyphEntry(int advance, int glyphIndex) {
        super();
        this.advance = advance;
        this.glyphIndex = glyphIndex;
    }
}
