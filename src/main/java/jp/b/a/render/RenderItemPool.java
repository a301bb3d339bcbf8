/*
 * Supplies RenderItems from a RingPool whose factory makes blank items. obtain takes an item and
 * resets it with the given values. recycle hands it back only when it is non-null and no longer
 * retained, so items still held by a cache or a frame list stay out of the pool.
 */
package jp.b.a.render;

import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;
import jp.telravan.value.Factory;
import jp.telravan.value.RingPool;

/**
 * Pool of RenderItem.
 *
 */
public class RenderItemPool extends RingPool<RenderItem> {

    public RenderItemPool(int capacity, boolean canSteal) {
        super(new Factory() {
            @Override
            public Object create() {
                return createItem();
            }

            public RenderItem createItem() {
                return new RenderItem();
            }
        }, capacity, canSteal);
    }

    public RenderItem obtain(int itemId, SwfMatrix transform, TextAnchor clipFlag,
                             SwfColorTransform colorState, String label,
                             RenderEffect style, Bounds bounds, String cacheKey,
                             int zIndex) {
        return take().reset(itemId, transform, clipFlag, colorState, label, style, bounds, cacheKey, zIndex);
    }

    public void recycle(RenderItem item) {
        if (item != null && item.isUnused()) {
            super.give(item);
        }
    }
}
