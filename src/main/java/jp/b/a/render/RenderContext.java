/*
 * Holds the mutable state shared across one scene's rendering and input handling. This covers the
 * view matrix that fits the scene into the surface, its inverse for touch input, object pools and
 * caches, and the matrix and colour-transform stacks that DisplayListRenderer pushes and pops
 * around each place. The constructor seeds both stacks with identity, so the top stays defined as
 * long as every push is matched by a pop. Clip bookkeeping in clipMode and clipDepth, and the last
 * rendered frame, also persist here between calls.
 */
package jp.b.a.render;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import jp.telravan.ActionBag;
import jp.telravan.Player;
import jp.telravan.PlayerContext;
import jp.telravan.Point;
import jp.telravan.TouchConfig;
import jp.telravan.player.touch.TouchEvent;
import jp.telravan.player.script.ActionFrame;
import jp.telravan.player.script.ClipState;
import jp.telravan.parse.BitmapCache;
import jp.telravan.parse.ShapeBuilder;
import jp.b.a.f.command.CommandFactory;
import jp.telravan.shape.ButtonTag;
import jp.telravan.shape.DisplayTag;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfCharacter;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;
import jp.telravan.value.LruMap;
import jp.telravan.value.ValuePool;
import jp.telravan.value.ValueStack;

/**
 * Holds snapshot of rendering status
 *
 */
public class RenderContext implements PlayerContext {
    public final Player engine;
    public final Renderer renderer;
    public final MovieClipAndNamePool pathCache;
    public final ShapeBuilder canvas;
    public final RenderItemPool itemPool;
    public final ValueStack textureCache;

    public final Map<String, String[]> stringArrayCache;
    public final SwfMatrix viewMatrix;
    public final LinkedList<TouchEvent> pendingMasks = new LinkedList<TouchEvent>();
    // Rendering info
    public final int surfaceWidth;
    public final int surfaceHeight;
    public final int pixelRatio;
    private final SwfMatrix inverseMatrix;
    public final LinkedList<MovieClip> detachedLayers = new LinkedList<MovieClip>();
    public final ValuePool bitmapCache;
    public LinkedList<ActionBag> commands = new LinkedList<ActionBag>();
    public List<MovieClip> layers = new ArrayList<MovieClip>();
    public String basePath = "./";

    public int layerCount;
    public int activeLayerIndex = -1;
    public LinkedList<ActionBag> queuedCommands = new LinkedList<ActionBag>();
    public Set<Integer> activeIds = new HashSet<Integer>();
    public List<MovieClip> pendingLayers = new ArrayList<MovieClip>();
    public ClipState dragState = new ClipState();

    private Stack<ActionFrame> listenerStack = new Stack<ActionFrame>();
    public SwfColorTransform[] renderTargets = new SwfColorTransform[0];
    private Stack<SwfColorTransform> layerStack = new Stack<SwfColorTransform>();
    /**
     * Stays -1 until the root is first rendered, then holds the frameId of that render.
     */
    public int lastRenderedFrame = -1;
    public ShapeCallback pending;
    public int pendingCount;
    public TouchConfig options;
    public Stack<SwfMatrix> matrixStack = new Stack<SwfMatrix>();
    public SwfCharacter displayData;
    public Stack<DisplayTag> stateStack = new Stack<DisplayTag>();
    /**
     * Set to start just before the item that begins a mask, and cleared after the next item is
     * created.
     */
    public TextAnchor clipMode;

    public int nestingLevel = 0;
    public SparseArray<String> labelMap = new SparseArray<String>();

    public MovieClip rootLayer;
    public int itemCounter;
    /**
     * Counts the renderer saves currently open for clipping.
     */
    public int clipDepth;

    public List<RenderItem> renderItems;
    public int frameId;
    public volatile boolean dirty;
    public short flags;
    public MovieClip nullLayer;
    public long frameStartTime;
    public long frameEndTime;
    public long lastUpdateTime;
    public long elapsedTime;

    public RenderContext(Player engine, TouchConfig options, SwfCharacter scene, int width, int height, int pixelRatio) {
        this.engine = engine;
        this.options = options;
        renderer = this.engine.renderer;
        canvas = renderer.createShapeBuilder();
        this.displayData = scene;

        surfaceWidth = width;
        surfaceHeight = height;
        this.pixelRatio = pixelRatio;
        viewMatrix = computeViewMatrix(scene.bounds.xMax, scene.bounds.yMax, width, height, options.text.vAlign, options.text.hAlign);
        // The inverse maps surface coordinates back into scene space for transformPoint.
        inverseMatrix = viewMatrix.invert();

        bitmapCache = new ValuePool(options.text.maxWidth, options.text.wrap);
        // Pool and cache sizes come from the options passed in.
        itemPool = new RenderItemPool(options.text.maxHeight, false); // obj pool
        pathCache = new MovieClipAndNamePool(16, false);
        stringArrayCache = new LruMap<String, String[]>(16);
        textureCache = new ValueStack(bitmapCache, options.buffer.size);
        nullLayer = MovieClip.createRoot(this);
        matrixStack.push(SwfMatrix.IDENTITY);
        layerStack.push(SwfColorTransform.IDENTITY);
    }

    /**
     * Fits the scene uniformly using the smaller of the two axis ratios, then offsets it by
     * alignment. For example, an 800 by 600 scene on a 400 by 400 surface gets scale 0.5 and a 400
     * by 300 image; vertical CENTER then gives an offset of (400 - 300) / 2 = 50. Alignments not
     * handled leave the offset at 0.
     */
    private SwfMatrix computeViewMatrix(int scale, int oy, int dx, int dy, TouchConfig.TextLayout.VAlign valign, TouchConfig.TextLayout.HAlign halign) {
        float scale_ = Math.min((float) dx / scale, (float) dy / oy);
        float offsetX, offsetY;

        switch (halign) {
            case CENTER:
                offsetX = (dx - (scale * scale_)) / 2;
                break;
            case RIGHT:
                offsetX = dx - (scale * scale_);
                break;
            default:
                offsetX = 0F;
        }
        switch (valign) {
            case CENTER:
                offsetY = (dy - (oy * scale_)) / 2;
                break;
            case BOTTOM:
                offsetY = dy - (oy * scale_);
                break;
            default:
                offsetY = 0F;
        }
        return SwfMatrix.create(0, 0, scale_, scale_, offsetX, offsetY);
    }

    public void initRootLayer() {
        rootLayer = MovieClip.create(0, null, displayData.lineStyle, (MovieClip) null, false, this);
    }


    /**
     * The clip is advanced to frame 1 before it gets its uniqueID, which counts up from
     * itemCounter starting at 0.
     */
    public MovieClip createLayer(ButtonTag button, MovieClip parent, PlaceObject p, boolean forceLoad) {
        MovieClip clip = new MovieClip(button, p.name, parent, this);
        this.engine.gotoFrame(this, clip, 1, forceLoad);
        clip.uniqueID = itemCounter++;
        return clip;
    }

    public void addActiveId(int targetId) {
        activeIds.add(targetId);
    }

    /**
     * Stores the product with the current top, so the top is always the full transform from the
     * root; the colour stack combines its operands in the opposite order.
     */
    public void pushMatrix(SwfMatrix m) {
        matrixStack.push(matrixStack.peek().concat(m));
    }

    public void popMatrix() {
        matrixStack.pop();
    }

    public SwfMatrix currentMatrix() {
        return matrixStack.peek();
    }

    public void pushLayer(SwfColorTransform t) {
        layerStack.push(t.concat(layerStack.peek()));
    }

    public void popLayer() {
        layerStack.pop();
    }

    public SwfColorTransform currentLayer() {
        return layerStack.peek();
    }

    public void flushRenderer() {
        renderer.discard();
    }

    /**
     * Acts only while a drag is active. The touch position is mapped into scene space, scaled,
     * shifted by the drag offset, then clamped per axis to any constraint. For example, a touch at
     * x 2000 with offset 5 gives 105, which becomes 100 when xMax is 100.
     */
    public void updateDrag() {
        if (dragState.isActive()) {
            final MovieClip target = dragState.movie;
            final Bounds constraint = dragState.layer;
            final Point offset = dragState.context;
            target.locked = true;

            Point p = transformPoint(engine.touchHandler.getPosition());
            // the touch point is in twips, _x and _y in pixels
            float dx = p.x / 20 + offset.x;
            float dy = p.y / 20 + offset.y;

            if (constraint != null) {
                if (dx < constraint.xMin)
                    dx = constraint.xMin;
                else if (dx > constraint.xMax)
                    dx = constraint.xMax;

                if (dy < constraint.yMin)
                    dy = constraint.yMin;
                else if (dy > constraint.yMax)
                    dy = constraint.yMax;
            }
            target.state.x = dx;
            target.state.y = dy;
        }
    }

    public Point transformPoint(Point p) {
        return inverseMatrix.transformPoint(p);
    }

    public void pushListener(ActionFrame listener) {
        listenerStack.push(listener);
    }

    public void popListener() {
        listenerStack.pop();
    }

    @Override
    public CommandFactory getCommandFactory() {
        return engine.loader.pool;
    }

    @Override
    public ShapeBuilder getShapeBuilder() {
        return canvas;
    }

    /**
     * Both the shape and bitmap lookups are served from the scene's displayData.
     */
    @Override
    public SparseArray<DisplayTag> getShapeCache() {
        return displayData.images;
    }

    @Override
    public BitmapCache getBitmapCache() {
        return displayData.colorEffect;
    }
}
