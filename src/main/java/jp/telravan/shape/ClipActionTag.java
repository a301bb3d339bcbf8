/*
 * Holds a clip id with its shape-data records; it draws nothing and keeps all of Tag's defaults.
 */
package jp.telravan.shape;

import jp.b.a.swf.SwfShapeData;

public class ClipActionTag extends Tag {
    public final int clipId;
    public final SwfShapeData[] clipActions;

    public ClipActionTag(int tagType, int clipId, SwfShapeData[] clipActions) {
        super(tagType);
        this.clipId = clipId;
        this.clipActions = clipActions;
    }
}
