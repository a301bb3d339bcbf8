/*
 * Parses an extended font tag: reads id, eight style and encoding flags, language code, a
 * length-prefixed name decoded with the locale charset, and the glyph count. It skips the offset
 * table, reads one shape per glyph and a code table turned into chars, and with the layout flag
 * reads ascent, descent, leading and per-glyph advances.
 */
package jp.b.a.e.exec;

import java.io.UnsupportedEncodingException;

import jp.telravan.Logger;
import jp.telravan.shape.FontTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;
import jp.telravan.parse.StringCodec;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfShapeData;

public class DefineFont2Tag implements TagHandler {
    private static final Logger LOG = new Logger();

    @Override
    public void apply(BitReader bits, RenderState status) {
        bits.alignToByte();
        final int id = bits.readUnsignedShort();
        boolean hasLayout = bits.readBit();
        boolean jis = bits.readBit();
        boolean smallText = bits.readBit();
        boolean ansi = bits.readBit();
        boolean wideOffsets = bits.readBit();
        boolean wideCodes = bits.readBit();
        boolean italic = bits.readBit();
        boolean bold = bits.readBit();
        short languageCode = status.owner.readLanguageCode(bits, status);
        short nameLen = bits.nextUnsignedByte();
        byte[] nameData = bits.readBytes(nameLen);
        String fontName = StringCodec.decode(nameData, status.localeCharset.charset);
        int numGlyphs = bits.readUnsignedShort();

        // Skips the per-glyph offsets plus the code-table offset, 4 bytes each when wide: 10
        // glyphs give (10 + 1) * 4 = 44 bytes, or 22 when narrow.
        if (wideOffsets) {
            bits.skipBytes((numGlyphs + 1) * 4);
        } else {
            bits.skipBytes((numGlyphs + 1) * 2);
        }
        SwfShapeData[] glyphShapeTable = new SwfShapeData[numGlyphs];
        for (int i = 0; i < numGlyphs; i++) {
            glyphShapeTable[i] = status.owner.readStyleRecord(bits, status);
        }
        char[] codeTable = new char[numGlyphs];
        for (int i = 0; i < numGlyphs; i++) {
            short b0 = bits.nextUnsignedByte();
            short b1 = wideCodes ? bits.nextUnsignedByte() : 0;
            // Without wideCodes b1 is always 0. A single byte under 0x80 is used directly, so 0x41
            // gives 'A'; higher bytes go through decodeChar.
            if (b1 == 0) {
                if (b0 >= 0x80) {
                    codeTable[i] = decodeChar(new byte[] { (byte)b0 }, status);
                } else {
                    codeTable[i] = (char)b0;
                }
            } else {
                // Bytes read low then high are passed high first: reading 0x42 then 0x30 gives the
                // array {0x30, 0x42}.
                codeTable[i] = decodeChar(new byte[] { (byte)b1, (byte)b0 }, status);
            }
        }
        short ascent = 0;
        short descent = 0;
        short leading = 0;
        short[] advanceTable = null;
        if (hasLayout) {
            ascent = bits.readShort();
            descent = bits.readShort();
            leading = bits.readShort();
            advanceTable = new short[numGlyphs];
            for (int i = 0; i < numGlyphs; i++) {
                advanceTable[i] = bits.readShort();
            }
            // The bounds table is read only to move past it; it is not passed to FontTag.
            Bounds[] boundsTable = new Bounds[numGlyphs];
            for (int i = 0; i < numGlyphs; i++) {
                boundsTable[i] = status.owner.readRect(bits, status);
            }
            bits.readUnsignedShort(); // kerningCount
        }
        bits.alignToByte();
        status.addEntry(new FontTag(id, hasLayout, jis, smallText, ansi, wideOffsets, wideCodes,
                italic, bold, languageCode, nameLen, fontName, numGlyphs, glyphShapeTable, codeTable,
                ascent, descent, leading, advanceTable));
    }

    /**
     * Decodes with UCS-2 from version 6 on and with the locale charset below that, returning the
     * first char; if the charset is unsupported it logs and returns the first byte as an unsigned
     * char.
     */
    private char decodeChar(byte[] data, RenderState status) {
        while (true) {
            try {
                String decoded = status.version >= 6 ? new String(data, "UCS-2") :
                    new String(data, status.localeCharset.charset);
                return decoded.charAt(0);
            } catch (UnsupportedEncodingException e) {
                LOG.logInfoWithCause("Unsupporting encoding has been used", e);
                return (char)(data[0] & 0xFF);
            }
        }
    }
}
