/*
 * Contract for handlers that read one tag and update the shared RenderState.
 */
package jp.b.a.e.exec;

import jp.telravan.parse.BitReader;
import jp.telravan.parse.RenderState;

public interface TagHandler {
    void apply(BitReader reader, RenderState state);
}
