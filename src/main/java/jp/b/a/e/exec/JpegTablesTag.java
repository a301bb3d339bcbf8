/*
 * Copies every remaining byte up to the tag end into state.jpegTables, replacing any earlier
 * tables.
 */
package jp.b.a.e.exec;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;

public class JpegTablesTag implements TagHandler {
    @Override
    public void apply(BitReader reader, RenderState state) {
        reader.alignToByte();
        state.jpegTables = reader.readBytes(state.tagEnd - reader.getBytePos());
    }
}
