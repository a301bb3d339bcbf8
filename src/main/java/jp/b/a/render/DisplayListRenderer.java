/*
 * Turns a tree of movie clips into a flat, depth-ordered list of pooled render items and draws
 * that list for one frame. render opens the frame, paints the scene background and calls
 * renderLayer on the root. renderLayer either rebuilds a clip's items through buildDisplayList,
 * which recurses into child clips via collectItem, or reuses the items cached on the clip; when
 * the root is reached, it draws the whole list. Masks become start and end flags on items, which
 * renderItem turns into renderer save and restore calls counted in context.clipDepth.
 */
package jp.b.a.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import jp.telravan.Logger;
import jp.telravan.Point;
import jp.telravan.shape.DisplayTag;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

public class DisplayListRenderer {
    private static final Logger logger = new Logger();

    /**
     * endFrame sits in finally so the frame is closed even if drawing throws. The release and
     * recycle afterwards drop this frame's references, and the pool takes back only items that
     * nothing else still holds.
     */
    public void render(RenderContext context) {
        final List<RenderItem> items = new ArrayList<RenderItem>();
        context.renderer.beginFrame(context);
        try {
            beginRender(context);
            renderLayer(context, context.rootLayer, items);
        } finally {
            context.renderer.endFrame();
        }
        // reset ref counter before recycle
        for (RenderItem item : items) {
            item.release();
            context.itemPool.recycle(item);
        }
    }

    /**
     * Clips and fills the rectangle from the origin to the scene's xMax and yMax under the view
     * matrix.
     */
    protected void beginRender(RenderContext context) {
        context.renderer.applyTransform(context, context.viewMatrix);
        context.renderer.clipRect(0, 0, context.displayData.bounds.xMax, context.displayData.bounds.yMax);
        // start with filled content
        context.renderer.drawRectFill(0, 0, context.displayData.bounds.xMax, context.displayData.bounds.yMax, context.displayData.fillColor);
    }

    /**
     * Child clips reach here through collectItem with the parent's working list, so their items
     * end up nested in the parent's list in depth order.
     */
    public void renderLayer(RenderContext context, MovieClip layer, List<RenderItem> items) {
        if (layer.isDisplayed()) {
            // build cache
            if (context.options.pressed.cached || layer.isVisible(context.activeLayerIndex)) {
                // Each item in tmp was retained once when it was created; this extra retain is the
                // frame's reference, released in render.
                List<RenderItem> tmp = new ArrayList<RenderItem>();
                buildDisplayList(context, layer, tmp);
                for (int i = 0, size = tmp.size(); i < size; i++) {
                    RenderItem item = tmp.get(i);
                    item.retain();
                    items.add(item);
                } // copy temp items to cache list
                // recycle cache
                if (!context.options.pressed.cached) {
                    // recycle old item if exists
                    if (layer.actions != null) {
                        // Outside cached mode, the fresh list replaces the clip's previous cache,
                        // whose items lose the cache's reference.
                        for (int i = 0, size = layer.actions.size(); i < size; i++) {
                            RenderItem item = layer.actions.get(i);
                            item.release();
                            context.itemPool.recycle(item);
                        }
                    }
                    layer.actions = tmp;
                } else {
                    // In cached mode the list is not kept, so its creation reference is dropped at
                    // once; the frame's reference keeps each item alive until render ends.
                    for (int i = 0, size = tmp.size(); i < size; i++) {
                        RenderItem item = tmp.get(i);
                        item.release();
                        context.itemPool.recycle(item);
                    }
                }
            } else if (layer.actions != null && !layer.actions.isEmpty()) {
                // from cache
                for (int i = 0, size = layer.actions.size(); i < size; i++) {
                    // Reused items are flagged fromCache, which makes closeClip leave them
                    // untouched.
                    RenderItem item = layer.actions.get(i);
                    if (!item.fromCache) {
                        // apply flags
                        item.fromCache = true;
                    }
                    item.retain();
                    items.add(item);
                }
            }
        }
        // The check comes after building, so only the root's own call draws the complete list and
        // records the frame that the next build uses for visibility.
        if (layer == context.rootLayer) {
            renderRootItems(context, items);
            context.renderItems = items;
            context.lastRenderedFrame = context.frameId;
        }
    }

    private void renderRootItems(RenderContext context, List<RenderItem> items) {
        context.clipDepth = 0;
        renderItemRange(context, items, 0, items.size());
    }

    private void renderItemRange(RenderContext context, List<RenderItem> items, int start, int count) {
        for (int i = 0; i < count; i++) {
            renderItem(context, items.get(start + i));
        }
    }

    /**
     * A clip-start item saves renderer state before it is drawn, so the mask shape sets up the
     * clip for the items that follow. A start while a clip is still open is logged, and every open
     * level is restored first, so clips never nest.
     */
    private void renderItem(RenderContext context, RenderItem item) {
        if (item.clipFlag == TextAnchor.start) {
            if (context.clipDepth > 0) {
                logger.logError("[renderInternal] detected double clipping layer");
                // emergency unwinding
                while (context.clipDepth > 0) {
                    popClip(context);
                    context.clipDepth--;
                }
            }
            context.renderer.save(context);
            context.clipDepth++;
        }
        SwfMatrix matrix = item.transform;
        SwfColorTransform colorState = item.colorState;
        DisplayTag tag = context.displayData.images.get(item.itemId);
        boolean clipped = item.clipFlag == TextAnchor.start;
        drawCommand(context, tag, clipped, item.label, item.style, colorState, matrix, item.movieClip);
        finishItem(context, item);
    }

    /**
     * Restores up to clipCount saved states, one for each mask scope that closed on this item, and
     * stops once clipDepth reaches zero.
     */
    private void finishItem(RenderContext context, RenderItem item) {
        TextAnchor clippedFlag = item.clipFlag;
        if (clippedFlag != null && clippedFlag == TextAnchor.end) {
            for (int i = item.clipCount; i > 0; i--) {
                if (context.clipDepth > 0) {
                    popClip(context);
                    context.clipDepth--;
                }
            }
        }
    }

    private void popClip(RenderContext context) {
        context.renderer.restore(context);
    }

    /**
     * With an empty key set every tag is drawn; otherwise only tags whose type is in the set are
     * drawn. Restoring the transform afterwards keeps the item's matrix from carrying over to the
     * next item.
     */
    private void drawCommand(RenderContext context, DisplayTag tag, boolean clipped,
                             String label, RenderEffect style, SwfColorTransform colorState, SwfMatrix matrix, MovieClip clip) {
        // render item
        if (context.options.pressed.keys.isEmpty() ||
                context.options.pressed.keys.contains(tag.getTagType())) {
            context.renderer.saveTransform(context);
            context.renderer.applyTransform(context, matrix);
            tag.render(context, clipped, matrix, colorState, label);
            context.renderer.restoreTransform(context);
        }
    }

    /**
     * Visits places in ascending depth, so lower depths are emitted, and drawn, first. A place
     * with a nonzero clipDepth opens a mask over later depths up to that value. For example, a
     * mask at depth 3 with clipDepth 5 clips depths 4 and 5, and at depth 6 the scope is closed on
     * the last item emitted.
     */
    public void buildDisplayList(RenderContext context, MovieClip layer, List<RenderItem> items) {
        final Stack<Integer> masks = new Stack<Integer>();
        Bounds displayBounds = null;
        final boolean allerted = !layer.containsVisibleChild(context.lastRenderedFrame);
        final int[] depths = new int[layer.placeObjects.size()];

        // create index array
        for (int i = 0; i < layer.placeObjects.size(); i++) {
            depths[i] = layer.placeObjects.keyAt(i);
        }
        Arrays.sort(depths);

        for (int i = 0; i < depths.length; i++) {
            final int depth = depths[i];
            final PlaceObject place = layer.placeObjects.get(depth);
            SwfMatrix mat = null;
            SwfColorTransform cx = null;

            // Layer Matrix
            if (place.attachment.owner != null) {
                // An attached child clip supplies its own matrix and colour transform; otherwise
                // the place's values are used, and either may stay null.
                mat = place.attachment.owner.getMatrix();
                cx = place.attachment.owner.getColorTransform();
            } else {
                if (place.matrix != null) {
                    mat = place.matrix;
                }
                if (place.colorTransform != null) {
                    cx = place.colorTransform;
                }
            }

            // put mask to the context
            if (place.clipDepth != 0) {
                if (!masks.isEmpty()) {
                    logger.logError("[renderDisplayList] doubled mask detected");
                }
                // Marks the next item created as the mask's start; createRenderItem clears the
                // mark after one item.
                context.clipMode = TextAnchor.start;
                masks.push(place.clipDepth);
            }

            // check if clipping scope ended
            if (!masks.isEmpty() && masks.get(masks.size() - 1) < depth) {
                // Only the innermost scope is tested, so one place closes at most one scope here;
                // any scopes still open are closed after the loop.
                masks.pop();
                closeClip(items);
                context.clipMode = null; // clip scope is 1 item only.
            }

            // apply matrix and colors
            if (mat != null) {
                // Pushed only when present and popped after collectItem, so the stacks stay
                // balanced and children see the accumulated transform.
                context.pushMatrix(mat);
            }
            if (cx != null) {
                context.pushLayer(cx);
            }

            // Depths from 0x10000 upward count as interactive only inside button clips. In such
            // clips only interactive places add to the bounds, and their shapes are kept for
            // drawing only when they start a mask.
            final boolean interactive = layer.button && depth >= 0x10000;
            final Bounds bounds = collectItem(context, items, place, layer, interactive, allerted);
            if (bounds != null && (!layer.button || interactive)) {
                if (displayBounds == null) {
                    displayBounds = bounds;
                } else {
                    displayBounds = new Bounds(
                            Math.min(displayBounds.xMin, bounds.xMin),
                            Math.min(displayBounds.yMin, bounds.yMin),
                            Math.max(displayBounds.xMax, bounds.xMax),
                            Math.max(displayBounds.yMax, bounds.yMax));
                }
            }

            if (mat != null) {
                context.popMatrix();
            }
            if (cx != null) {
                context.popLayer();
            }
        }

        // enclose masks
        if (!masks.isEmpty()) {
            // Calls closeClip once for each mask still open, all on the last item.
            for (int i = 0; i < masks.size(); i++) {
                closeClip(items);
            }
            context.clipMode = null;
        }
        // cache dimensions all subclips
        if (displayBounds != null) {
            // Stored only when some place produced bounds, so a clip with none keeps its earlier
            // cachedBounds.
            layer.cachedBounds = displayBounds;
        }
    }

    /**
     * Touches only the last item, and only if it was built this frame. A start flag means the mask
     * has nothing after it, so the mask item is dropped. Otherwise the item becomes an end, or its
     * end count grows, so one item can close several scopes.
     */
    public void closeClip(List<RenderItem> items) {
        int i = items.size() - 1;
        if (i >= 0) {
            RenderItem item = items.get(i);
            if (!item.fromCache) {
                if (item.clipFlag == TextAnchor.start) {
                    items.remove(i);
                } else if (item.clipFlag == null) {
                    item.clipFlag = TextAnchor.end;
                    item.clipCount = 1;
                } else if (item.clipFlag == TextAnchor.end) {
                    item.clipCount++;
                } else {
                    throw new RuntimeException("Unknown clippedFlag: " + item.clipFlag);
                }
            }
        }
    }

    /**
     * A child clip is built into the same list and yields its cached bounds, but with forceBuild
     * it yields null. A shape becomes one item.
     */
    public Bounds collectItem(RenderContext context, List<RenderItem> items, PlaceObject place, MovieClip layer, boolean forceBuild, boolean allerted) {
        if (place != null) {
            if (place.attachment.owner != null) { // MovieClip
                if (!forceBuild) { // recurse
                    renderLayer(context, place.attachment.owner, items);
                    return place.attachment.owner.cachedBounds;
                }
            } else { // Shape
                return createRenderItem(
                        context,
                        items,
                        context.displayData.images.get(place.characterId),
                        layer,
                        forceBuild,
                        allerted,
                        layer.state.name);
            }
        }
        return null;
    }

    private Bounds createRenderItem(RenderContext context,
                                    List<RenderItem> items, DisplayTag tag, MovieClip clip,
                                    boolean button, boolean allerted, String name) {
        SwfMatrix mat = context.currentMatrix();
        SwfColorTransform colors = context.currentLayer();
        int id = tag.getTagType();
        String label = tag.getVariableName(context, clip);
        RenderEffect style = tag.toDisplayObject(mat);
        Bounds bounds = mat.transformRect(tag.getBounds());
        RenderItem item = context.itemPool.obtain(id, mat, context.clipMode, colors, label, style, bounds, name, context.frameId);
        item.movieClip = clip;
        // Mask-start items are always kept. Other items go straight back to the pool when the
        // button flag is set or their bounds lie wholly outside the scene. The bounds are returned
        // either way, so culled items still count toward the clip's bounds.
        if (context.clipMode == null && (button || item.isOutside(0, 0, context.displayData.bounds.xMax, context.displayData.bounds.yMax))) {
            context.itemPool.recycle(item); // not drawn
        } else {
            item.retain();
            items.add(item); // drawn
        }
        context.clipMode = null; // clip scope is 1 item only.
        return item.bounds;
    }

    /**
     * An inclusive test against cachedBounds; it returns false while the clip has never produced
     * bounds.
     */
    public boolean containsPoint(MovieClip clip, Point p) {
        return clip.cachedBounds != null &&
                (clip.cachedBounds.xMin <= p.x && p.x <= clip.cachedBounds.xMax) &&
                (clip.cachedBounds.yMin <= p.y && p.y <= clip.cachedBounds.yMax);
    }
}
