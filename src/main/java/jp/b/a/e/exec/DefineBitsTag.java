/*
 * Parses a JPEG tag whose bytes are decoded with status.jpegTables from the shared render state:
 * the id and all bytes up to the tag end go to decodeJpegWithAlpha.
 */
package jp.b.a.e.exec;

import jp.telravan.Logger;
import jp.telravan.shape.NullTag;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;

/**
 * 标签处理器。
 */
public class DefineBitsTag implements TagHandler {

    private static final Logger LOG = new Logger();

    @Override
    public void apply(BitReader bits, RenderState status) {
        bits.alignToByte();
        final int id = bits.readUnsignedShort();
        final byte[] JPEGData = bits.readBytes(status.tagEnd - bits.getBytePos());
        // A null table is only logged; the decode call still runs with it.
        if (status.jpegTables == null) {
            LOG.logError("JPEGTable not found");
        }
        status.resources.decodeJpegWithAlpha(id, status.jpegTables, JPEGData);

        status.addEntry(new NullTag(id));
    }
}
