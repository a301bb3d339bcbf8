/*
 * Immutable bundle of one character's parsed data: numeric identity and format fields, bounds, a
 * name, a SparseArray of display tags, and references to a layer table, a fill color and a bitmap
 * cache. Every field is final and set once by the constructor from its arguments. Nothing is
 * checked or copied, so callers share the objects they pass in.
 */
package jp.b.a.swf;

import android.util.SparseArray;

import jp.telravan.parse.BitmapCache;
import jp.telravan.parse.LayerTable;
import jp.telravan.shape.DisplayTag;

/**
 * Character of SWF.
 */
public class SwfCharacter {
    // Characteristic ID
    public final int characterId;
    // SWF Character type
    public final int flags;
    // Image format
    public final short format;
    // Drawing boundaries
    public final Bounds bounds;
    // Layer name
    public final String name;
    // Format Version
    public final short version;

    /**
     * Display tags keyed by int in an Android SparseArray, which stores int keys without boxing.
     */
    public final SparseArray<DisplayTag> images;
    // ラインスタイル
    public final LayerTable lineStyle;
    // フィルカラー
    public final SwfColor fillColor;
    // 色情報
    public final BitmapCache colorEffect;

    public SwfCharacter(int characterId, int flags, short format, Bounds bounds, String name, short version,
                        SparseArray<DisplayTag> images, LayerTable lineStyle, SwfColor fillColor, BitmapCache colorEffect) {
        this.characterId = characterId;
        this.flags = flags;
        this.format = format;
        this.bounds = bounds;
        this.name = name;
        this.version = version;
        this.images = images;
        this.lineStyle = lineStyle;
        this.fillColor = fillColor;
        this.colorEffect = colorEffect;
    }
}
