/*
 * Describes one draw of a display tag: its matrix, colour transform, label, bounds, mask flags and
 * reference count. Items are pooled, so reset reinitialises every drawing field and clears
 * clipCount and fromCache. It leaves refCount and movieClip untouched, so callers set movieClip
 * after obtaining an item.
 */
package jp.b.a.render;

import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

/**
 * Render state of the DisplayTag.
 *
 */
public class RenderItem {
    public int itemId;
    public SwfMatrix transform;
    public TextAnchor clipFlag;
    public SwfColorTransform colorState;
    public String label;
    public RenderEffect style;
    public Bounds bounds;
    public String cacheKey;
    public int zIndex;
    public MovieClip movieClip;
    public boolean fromCache;
    public int clipCount;
    private int refCount;

    RenderItem() {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RenderItem(").append(itemId).append(") ");
        sb.append(clipFlag != null ? "clippedFlag=" + clipFlag + ", " : "");
        if (movieClip != null)
            sb.append("mc=" + movieClip.absoluteName + ", ");
        sb.append("fromCache=").append(fromCache).append("]");
        return sb.toString();
    }

    RenderItem reset(int itemId, SwfMatrix transform, TextAnchor clipFlag,
                     SwfColorTransform colorState, String label,
                     RenderEffect style, Bounds bounds, String cacheKey,
                     int zIndex) {
        this.itemId = itemId;
        this.transform = transform;
        this.clipFlag = clipFlag;
        this.clipCount = 0;
        this.colorState = colorState;
        this.label = label;
        this.style = style;
        this.bounds = bounds;
        this.cacheKey = cacheKey;
        this.zIndex = zIndex;
        this.fromCache = false;
        return this;
    }

    /**
     * True only when bounds exist and lie wholly outside the rectangle; touching an edge counts as
     * inside. For example, xMin 810 against a width of 800 is outside.
     */
    public boolean isOutside(int dx, int dy, int sw, int sh) {
        return bounds != null &&
                (bounds.xMax < dx || bounds.xMin > sw || bounds.yMax < dy || bounds.yMin > sh);
    }

    // Reference counting
    public void retain() {
        refCount++;
    }

    public void release() {
        refCount--;
    }

    /**
     * The pool takes an item back only when this holds, so each retain needs a matching release.
     */
    public boolean isUnused() {
        return refCount == 0;
    }
}
