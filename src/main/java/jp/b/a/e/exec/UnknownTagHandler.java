/*
 * Skips the rest of an unrecognised tag by advancing the reader to the tag end, without aligning
 * first.
 */
package jp.b.a.e.exec;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;

public class UnknownTagHandler implements TagHandler {
    @Override
    public void apply(BitReader reader, RenderState state) {
        reader.skipBytes(state.tagEnd - reader.getBytePos());
    }
}
