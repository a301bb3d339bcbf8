/*
 * Models one display-list clip: a frame label table, placed objects keyed by ID, child clips held
 * both in a list and by instance name, and a ClipState with position, matrix, scales, rotations,
 * color transform and scripted properties. Every construction path ends in the private
 * constructor, which either takes frame counts from a LayerTable or builds a four-frame button
 * timeline, then registers the name with the parent. Placement changes flow through applyPlacement
 * into the matrix and color fields, and updateScaleRotation re-derives scales and angles from the
 * matrix. Changes record the stage frame in updateStamp, which isVisible compares against a layer
 * number.
 */
package jp.b.a.render;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.telravan.FrameSpan;
import jp.telravan.Key;
import jp.telravan.Logger;
import jp.telravan.Point;
import jp.telravan.TextUtils2;
import jp.telravan.parse.ButtonRecord;
import jp.telravan.parse.LayerTable;
import jp.norvetra.action.Action;
import jp.telravan.shape.ButtonTag;
import jp.telravan.shape.ImageShape;
import jp.telravan.shape.TextFieldTag;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.ButtonCondAction;
import jp.b.a.swf.ButtonState;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;
import jp.b.a.swf.SwfPlaceObject;
import jp.telravan.value.Value;
import jp.telravan.value.ValueMap;

public class MovieClip 
{
    /**
     * Shared render context that supplies frameId, the ID counter, the value pool, display data
     * and the layer lists this clip joins and leaves.
     */
    public RenderContext stage;

    /**
     * Set to true only by duplicate.
     */
    public boolean cloned;

    /**
     * When true, replacePlaceObject still swaps the PlaceObject but does not push its matrix and
     * color into the owning clip.
     */
    public boolean locked;

    /**
     * Frame label table; for buttons it is replaced by a fresh four-state table in
     * initFromSymbols.
     */
    public LayerTable labels;

    /**
     * Filled only for buttons, from their conditional actions; a later action for the same key
     * replaces an earlier one.
     */
    public Map<Key, Action[]> keyHandlers;

    /**
     * True by default and set to false for buttons.
     */
    public boolean playing;

    public MovieClip parent;

    /**
     * Assigned from stage.itemCounter by create and handed to stage.addActiveId when the clip is
     * removed; clips built by createRoot or the button constructor keep 0 here.
     */
    public int uniqueID;

    /**
     * Placed objects keyed by the ID that removePlaceObject and replacePlaceObject take; each
     * stored entry needs a non-null attachment, since both methods read it unchecked.
     */
    public SparseArray<PlaceObject> placeObjects;

    public String absoluteName;

    public ClipState state;

    public Bounds cachedBounds;

    /**
     * Stage frameId of the last change to this clip's transform, color or properties; isVisible
     * compares it with a layer number.
     */
    public int updateStamp;

    public ValueMap<String> variables;

    public List<RenderItem> actions;

    public int characterId;

    public boolean isRoot;

    /**
     * Kept in step with childrenByName by registerName and removeChild.
     */
    public List<MovieClip> children;

    /**
     * Maps an instance name to every child registered under it, in registration order, so a
     * duplicated name yields a list longer than one.
     */
    public Map<String, List<MovieClip>> childrenByName;

    public boolean isDeleted;

    /**
     * Counter behind generated names: the first unnamed child becomes instance1, the next
     * instance2.
     */
    public int instanceCount;

    /**
     * True exactly when the clip was built with a non-null conditional action array, which happens
     * on the button path.
     */
    public boolean button;

    public boolean deleted;

    /**
     * Per-frame cache for containsVisibleChild.
     */
    public ChildrenState childrenState;

    private static final Logger log = new Logger();

    public static MovieClip createRoot(RenderContext stage)
    {
        final LayerTable layerTable = new LayerTable();
        // Character ID 0 and no parent, so registerName names the root instance1 and absoluteName
        // is set directly rather than built from a parent; the root is not added to pendingLayers
        // and gets no uniqueID.
        final MovieClip root = new MovieClip(0, null, layerTable, null, null, null, stage);
        root.isRoot = true;
        return root;
    }

    public static MovieClip create(
            int bitmapCharacterId, String name,
            LayerTable layerTable,
            MovieClip parent, boolean isConstructor, RenderContext stage)
    {
        final MovieClip child =
                new MovieClip(bitmapCharacterId, name, layerTable, parent, null, null, stage);

        // Joins pendingLayers before the jump to frame 1; removeChild later takes non-button clips
        // out of this list.
        stage.pendingLayers.add(child);

        // The first-frame jump runs before uniqueID and updateStamp are assigned below, so during
        // it those fields still hold 0.
        stage.engine.gotoFrame(stage, child, 1, isConstructor);

        child.uniqueID = stage.itemCounter++;

        child.updateStamp = stage.frameId;

        return child;
    }

    public MovieClip(ButtonTag button, String name, MovieClip parent, RenderContext stage)
    {
        // The tag type is passed as the character ID and the layer table is null, so the button
        // branch in the private constructor builds the timeline.
        this(
            button.getTagType(), name, null, parent,
            button.glyphs,button.records, stage);
    }

    /**
     * @param characterId
     *            ID of character that defines MovieClip
     * @param stage
     *            context
     */
    private MovieClip(
            int characterId, String name, LayerTable layerTable,
            MovieClip parent, ButtonRecord[] buttonGlyph, ButtonCondAction[] buttonBcondAction, RenderContext stage)
    {
        this.characterId = characterId;
        this.labels = layerTable;
        this.stage = stage;
        placeObjects = new SparseArray<PlaceObject>();
        state = new ClipState(stage);
        locked = false;
        this.variables = new ValueMap<String>(stage.bitmapCache);
        playing = true;
        cloned = false;
        this.button = buttonBcondAction != null;
        keyHandlers = new HashMap<Key, Action[]>();

        this.parent = parent;
        children = new ArrayList<MovieClip>();
        childrenByName = new HashMap<String, List<MovieClip>>();
        isDeleted = false;
        instanceCount = 0;
        updateStamp = 0;
        childrenState = new ChildrenState();

        // The button flag set above picks the branch: a timeline clip takes frame counts from its
        // table, a button builds four state frames.
        if (!button)
            applyDefinition(layerTable);
        else
            initFromSymbols(buttonGlyph, buttonBcondAction);
        // Must precede the absoluteName line, which reads the name that registerName sets.
        registerName(name);

        // A clip named b under a parent whose absoluteName is /a becomes /a/b.
        absoluteName = parent == null ? "" : parent.absoluteName + "/" + state.name;
    }

    private void applyDefinition(LayerTable layerTable)
    {
        if (layerTable != null) {
            // The table's next free ID is one past the last frame, so currentId 6 gives 5 frames;
            // a null table leaves totalFrames 0 and framesLoaded -1.
            state.totalFrames = layerTable.currentId - 1;
            state.framesLoaded = layerTable.currentId - 1;
        }
    }

    private void initFromSymbols(
        ButtonRecord[] buttonGlyph, ButtonCondAction[] buttonBcondAction)
    {
        // Frames 1 to 4 are labelled Up, Over, Down and Hit, each starting with an empty depth
        // map.
        playing = false;
        labels = new LayerTable();
        labels.bindName(ButtonState.Up.name(), 1);
        labels.bindName(ButtonState.Over.name(), 2);
        labels.bindName(ButtonState.Down.name(), 3);
        labels.bindName(ButtonState.Hit.name(), 4);
        state.totalFrames = 4;
        state.framesLoaded = 4;
        labels.layers.put(1, new SparseArray<FrameSpan>());
        labels.layers.put(2, new SparseArray<FrameSpan>());
        labels.layers.put(3, new SparseArray<FrameSpan>());
        labels.layers.put(4, new SparseArray<FrameSpan>());

        for (ButtonRecord r : buttonGlyph)
        {

            // A record listed under several states is placed once per state, each as a one-frame
            // span [frame, frame + 1).
            for (ButtonState s : r.states)
            {
                boolean isHit = s == ButtonState.Hit;
                // hit-area records are placed above the visible states and shown in frames 1 to 3
                SwfPlaceObject p =
                    new SwfPlaceObject(r.characterId, isHit ? 65536 + r.depth : r.depth, r.matrix, r.colorTransform, -1, null, 0);
                if (isHit) {
                    for (int i = 1; i <= 3; ++i)
                        labels.layers.get(i).put(p.depth,
                            new FrameSpan(i, i + 1, p));
                    continue;
                }
                // The state name resolves to its labelled frame, so a depth-3 record for Over
                // lands in frame 2 at depth 3; a second record at the same depth and frame
                // replaces the first.
                int layerId = labels.lookupId(s.name(), false);
                labels.layers.get(layerId).put(p.depth,
                    new FrameSpan(layerId, layerId + 1, p));
            }
        }

        // A key press or release flag adds a second entry under a special key alongside any
        // specific key.
        for (ButtonCondAction cact : buttonBcondAction)
        {
            if (cact.key != Key.NULL)
                keyHandlers.put(cact.key, cact.actions);
            if (cact.keyPress)
                keyHandlers.put(Key.VK_KEY_PRESS, cact.actions);
            else if (cact.keyRelease)
                keyHandlers.put(Key.VK_KEY_RELEASE, cact.actions);
        }

        // Buttons go into stage.layers rather than pendingLayers; removeChild follows the same
        // split.
        stage.layers.add(this);
    }

    @Override
    public String toString()
    {
        // The parent is printed with its own toString, so the string nests the whole ancestor
        // chain.
        return "MovieClip [uniqueID=" + uniqueID + ", "
                + (absoluteName != null ? "absoluteName=" + absoluteName + ", " : "")
                + (parent != null ? "parent=" + parent + ", " : "")
                + (childrenState != null ? "childrenModified=" + childrenState + ", " : "")
                + "deleted=" + deleted + ", isButton=" + button + ", isCloned="
                + cloned + ", isDeleted=" + isDeleted + ", isLocked=" + locked
                + ", isPlaying=" + playing + "]";
    }

    /**
     * Normalizes an angle in degrees to (-180, 180] and maps it onto one of
     * the eight 45-degree directions.
     */
    public static float snapRotation(float degree)
    {
        // Example: 370 becomes 10 and maps to 0; -170 maps to 180; 100 maps to 90; 150 maps to 135
        // while 151 falls through to 180.
        while (degree > +180.0f)
            degree -= 360.0f;
        while (degree <= -180.0f)
            degree += 360.0f;

        float delta = 180.0f;

        if (degree <= -150.0f) {
            delta = 180.0f;
        } else if (degree <= -120.0f) {
            delta = -135.0f;
        } else if (degree <= -60.0f) {
            delta = -90.0f;
        } else if (degree <= -30.0f) {
            delta = -45.0f;
        } else if (degree <= 30.0f) {
            delta = 0.00f;
        } else if (degree <= 60.0f) {
            delta = 45.0f;
        } else if (degree <= 120.0f) {
            delta = 90.0f;
        } else if (degree <= 150.0f) {
            delta = 135.0f;
        }

        return delta;
    }

    /**
     * Remove the PlaceObject given by the specified ID
     * 
     * @param placeId ID of the PlaceObject to be removed
     */
    public void removePlaceObject(int placeId)
    {
        // An unknown ID does nothing, and updateStamp changes only when an entry is removed.
        final PlaceObject placeObject = placeObjects.get(placeId);
        
        if (placeObject != null) 
        {
            updateStamp = stage.frameId;
            placeObjects.remove(placeId);

            // Only placed objects that created a child clip have an owner to tear down.
            if (placeObject.attachment.owner != null) 
            {
                removeChild(placeObject.attachment.owner);
            }
        }
    }

    /**
     * The parameter is the clip being removed, not its parent; it is marked deleted and its whole
     * subtree is removed first.
     */
    private void removeChild(MovieClip parent)
    {
        parent.isDeleted = true;

        // Walks backwards because each recursive call removes that child from this same children
        // list, which would shift later indices.
        for (int i = parent.children.size() - 1; i >= 0; --i)
            removeChild(parent.children.get(i));

        TextUtils2.removeItem(parent.parent.children, parent);
        // Removes it from the name list under its current name in the parent's map.
        TextUtils2.removeItem(parent.parent.childrenByName.get(parent.state.name), parent);

        if (parent.button)
            TextUtils2.removeItem(stage.layers, parent);
        else
            TextUtils2.removeItem(stage.pendingLayers, parent);

        // Reports the removed clip's unique ID to the stage.
        stage.addActiveId(parent.uniqueID);
    }

    /**
     * Requires an existing entry at placeObjectId; the Placement and owner move from the old
     * object to the new one.
     */
    public void replacePlaceObject(int placeObjectId, PlaceObject newId)
    {
        final PlaceObject placeObject = placeObjects.get(placeObjectId);
        final Placement placement = placeObject.attachment;
        
        // Clears the old object's link so it no longer points at the owner clip.
        placeObjects.get(placeObjectId).attachment = null;

        newId.attachment = placement;

        // Marks the placement as changed in this frame, which containsVisibleChild reads for
        // objects without a clip.
        newId.attachment.stamp = stage.frameId;
        if (placement.owner != null && !placement.owner.locked) 
        {
            // Because applyPlacement resets color to identity when the new object has no color
            // transform, a replacement without one drops any earlier color.
            placement.owner.applyPlacement(newId);
        }

        placeObjects.put(placeObjectId, newId);
    }

    public MovieClip getChildByName(String name)
    {
        // The exact-name map is tried first and returns the earliest clip registered under that
        // name.
        final List<MovieClip> instances = this.childrenByName.get(name);

        if (instances == null || instances.isEmpty())
        { // do lazy search
            // Fallback for missing or emptied lists: a case-insensitive scan of children, so
            // asking for Foo finds a child named foo.
            final String nameLower =
                name.toLowerCase(Locale.ROOT);
            for (final MovieClip child : children)
            {
                if (child.state.name.toLowerCase(Locale.ROOT).equals(
                    nameLower))
                {
                    return child;
                }
            }

            return null;
        } else
        {
            return instances.get(0);
        }
    }

    /**
     * Creates a sibling from the image definition of placeObject.characterId and copies this
     * clip's state onto it.
     */
    public MovieClip duplicate(String newName, PlaceObject placeObject)
    {
        final ImageShape bitmapCharacter =
                 (ImageShape) this.stage.displayData.images.get(placeObject.characterId);

        // Registration in the parent's name map and absoluteName use placeObject.name here;
        // newName below only changes state.name.
        MovieClip result = create(
            bitmapCharacter.getTagType(), 
            placeObject.name,
            bitmapCharacter.character,
            this.parent, true,
            stage);

        // The copied state replaces the fresh one, so position, transform and color carry over,
        // with playback restarted at frame 1.
        result.state = TextUtils2.copyClipState(this.state);
        result.state.name = newName;
        result.state.currentFrame = 1;
        result.cloned = true;

        return result;
    }

    public SwfMatrix getMatrix()
    {
        // Pixel positions become twips, 20 per pixel, so x 12.5 gives tx 250; this is the inverse
        // of applyMatrix.
        return SwfMatrix.create(
            /*rotate0*/ state.matrixC,
            /*rotate1*/ state.matrixD,
            /*scaleX*/ state.matrixA,
            /*scaleY*/ state.matrixB,
            /*tx*/ state.x * 20.0f,
            /*ty*/ state.y * 20.0f);
    }

    public SwfColorTransform getColorTransform()
    {
        // Returns null when alpha is 100, all multipliers 1 and all offsets 0, so callers can skip
        // the transform; otherwise alpha 0 to 100 becomes a 0 to 1 multiplier, e.g. 50 gives 0.5.
        return
            state.alpha == 100.0f &&
                state.redMultiplier == 1.0f &&
                state.greenMultiplier == 1.0f &&
                state.blueMultiplier == 1.0f &&
                state.alphaOffset == 0 &&
                state.redOffset == 0 &&
                state.greenOffset == 0 &&
                state.blueOffset == 0 ?
                        null :
                SwfColorTransform.create(
                    /*redMult*/state.redMultiplier,
                    /*greenMult*/state.greenMultiplier,
                    /*blueMult*/state.blueMultiplier,
                    /*alphaMult*/(float) (state.alpha / 100.0),
                    /*redAdd*/state.redOffset,
                    /*greenAdd*/state.greenOffset,
                    /*blueAdd*/state.blueOffset,
                    /*alphaAdd*/state.alphaOffset);
    }

    public Bounds getBounds(RenderContext stage)
    {
        // -1 marks a side with no value yet; if no placed object yields bounds, all four stay -1
        // and are still passed through the matrix below.
        int xmin = -1, ymin = -1, xmax = -1, ymax = -1;

        for (int at = 0, n = placeObjects.size(); at < n; ++at)
        {
            final PlaceObject p = placeObjects.valueAt(at);
            
            final Bounds bounds =
                stage.displayData.images.get(p.characterId)
                    .getBoundsWith(p, stage);
            
            if (bounds != null)
            {
                // Each child box is first moved into this clip's space by its own placement matrix
                // when it has one.
                final Bounds b =
                        p.matrix == null ? bounds : p.matrix
                            .transformRect(bounds);
                
                if (xmin == -1 || b.xMin < xmin)
                    xmin = b.xMin;
                if (ymin == -1 || b.yMin < ymin)
                    ymin = b.yMin;
                if (xmax == -1 || b.xMax > xmax)
                    xmax = b.xMax;
                if (ymax == -1 || b.yMax > ymax)
                    ymax = b.yMax;
            }
        }

        // The union box is then mapped through this clip's own matrix.
        return getMatrix().transformBounds(xmin, ymin, xmax, ymax);
    }

    /**
     * xScale is a percentage; 100 means the (matrixA, matrixC) column has length 1.
     */
    public void setXScale(float xScale)
    {
        updateStamp = stage.frameId;
        float rate;
        if (this.state.xScale != 0.0)
        {
            // Scales the column by new/old, e.g. old 100 and new 50 give rate 0.5 and matrixA 1
            // becomes 0.5.
            rate = xScale / this.state.xScale;
            log.logDebug("[setXScale] rate =" + rate);
            log.logDebug("[setXScale] current _scaleX=" + this.state.matrixA
                + ", _rotate0=" + this.state.matrixC);

            this.state.matrixA *= rate;
            this.state.matrixC *= rate;

            log.logDebug("[setXScale] new _scaleX=" + this.state.matrixA + ", _rotate0="
                + this.state.matrixC);
            // Scaling to 0 wipes the angle from the matrix, so the rotation is snapped here and
            // the else branch rebuilds the column from it on the next call.
            if (xScale == 0.0) {
                this.state.xRotation = snapRotation(this.state.xRotation);
            } else if (xScale < 0) {
                this.state.xRotation = (float) (
                    Math.atan2(this.state.matrixC, this.state.matrixA)
                    * 180.0 / Math.PI);

                log.logDebug("[setXScale] _rotation=" + this.state.xRotation);
            }
        } else
        {
            // Rebuilds the column from the stored angle: xScale 200 at xRotation 90 gives matrixA
            // about 0 and matrixC 2.
            rate = (float)(this.state.xRotation / 180.0 * Math.PI);
            this.state.matrixA = (float)(xScale / 100.0 * Math.cos(rate));
            this.state.matrixC = (float)(xScale / 100.0 * Math.sin(rate));
        }

        // Recomputed as the column length, which is never negative, so setXScale(-100) stores 100
        // with the flip kept in the angle.
        this.state.xScale = (float)(Math.sqrt(this.state.matrixA
            * this.state.matrixA + this.state.matrixC * this.state.matrixC) * 100.0);
    }

    /**
     * Same scheme as setXScale for the (matrixB, matrixD) column and skewRotation, with sine
     * feeding matrixB and cosine matrixD.
     */
    public void setYScale(float yScale)
    {
        updateStamp = stage.frameId;
        float rate;

        if (this.state.yScale != 0.0) 
        {
            rate = yScale / this.state.yScale;
            this.state.matrixB *= rate;
            this.state.matrixD *= rate;

            if (yScale == 0.0) {
                this.state.skewRotation 
                    = snapRotation(this.state.skewRotation);

            } else if (yScale < 0) {
                this.state.skewRotation = (float) (Math.atan2(this.state.matrixB,
                    this.state.matrixD) * 180.0 / Math.PI);
            }

        } else {
            rate = (float) (this.state.skewRotation / 180.0 * Math.PI);
            this.state.matrixB = (float) (yScale / 100.0 * Math.sin(rate));
            this.state.matrixD = (float) (yScale / 100.0 * Math.cos(rate));
        }

        this.state.yScale = (float) (Math.sqrt(this.state.matrixB
            * this.state.matrixB + this.state.matrixD * this.state.matrixD) * 100.0);
    }
    
    public void setRotation(float value)
    {
        // The change in angle, in radians; going from 30 to 90 degrees gives 60 degrees of turn.
        float delta = (float) ((value - this.state.xRotation) / 180.0 * Math.PI);
        // Despite the names, s holds the cosine and c the sine.
        float s = (float) Math.cos(delta);
        float c = (float) Math.sin(delta);

        // Per create's order (rotate0, rotate1, scaleX, scaleY), the scale slots get the cosine
        // and the rotate slots the sine and its negative.
        SwfMatrix m = SwfMatrix.create(c, -c, s, s, 0, 0);
        // Both matrix columns are transformed as points; note the second pair is read as (matrixD,
        // matrixB).
        Point p1 = m.transformXY(this.state.matrixA, this.state.matrixC);
        Point p2 = m.transformXY(this.state.matrixD, this.state.matrixB);
        this.state.matrixA = p1.x;
        this.state.matrixC = p1.y;
        this.state.matrixD = p2.x;
        this.state.matrixB = p2.y;

        // Re-derives scales and both angles from the turned matrix and sets updateStamp.
        updateScaleRotation();
    }

    /**
     * Reports whether any placed content changed after layerNumber; the answer is cached per stage
     * frame, so later calls in the same frame return it even for a different layerNumber.
     */
    public boolean containsVisibleChild(int layerNumber)
    {
        if (this.childrenState.lastCheckedStamp != this.stage.frameId)
        {
            this.childrenState.lastCheckedStamp = this.stage.frameId;
 
            for (int at = 0, n = this.placeObjects.size(); at < n; ++at)
            {
                final PlaceObject placeObject = this.placeObjects.valueAt(at);
                final MovieClip child = placeObject.attachment.owner;

                // A child clip is asked recursively through isVisible; an object without a clip
                // counts when its placement stamp is newer than layerNumber.
                if (child != null ?
                            child.isVisible(layerNumber) :
                            placeObject.attachment.stamp > layerNumber)
                {
                    return this.childrenState.modified = true;
                }
                
                // Text fields always count as changed.
                if (this.stage.displayData.images.get(placeObject.characterId) 
                        instanceof TextFieldTag) 
                {
                    return this.childrenState.modified = true;
                }
            }
            
            return this.childrenState.modified = false;
        } else {
            return this.childrenState.modified;
        }
    }
    
    /**
     * True when this clip's stamp is newer than layerNumber, its content changed, or any
     * ancestor's stamp is newer; with layerNumber 10, own stamp 8, no content change and parent
     * stamp 12 it returns true.
     */
    public boolean isVisible(int layerNumber)
    {
        if (this.updateStamp <= layerNumber)
        {
            if (!this.containsVisibleChild(layerNumber)) 
            {
                MovieClip parent = this.parent;
                while (parent != null)
                {
                    if (parent.updateStamp > layerNumber)
                        return true;
                    
                    parent = parent.parent;
                }

                return false;
            }
        }

        return true;
    }

    /**
     * lastCheckedStamp -1 forces the first check to compute; modified starts true.
     */
    public static class ChildrenState
    {
        public int lastCheckedStamp = -1;
        public boolean modified = true;
    }

    public static class ClipState implements Cloneable
    {
        private RenderContext stage;

        /**
         * x and y are in pixels, converted from and to twips by applyMatrix and getMatrix.
         */
        public float x = 0.0f;
        
        public float y = 0.0f;
        
        public int currentFrame = 0;

        public int totalFrames = 0;

        /** overall alpha value in range from 0 to 100 */
        public float alpha = 100.0f;

        /**
         * Non-zero means shown, as isDisplayed checks.
         */
        public int visible = 1;

        public int width = 0;

        public int height = 0;

        public String target = null;

        /**
         * -1 until set from a layer table or by the button setup.
         */
        public int framesLoaded = -1;

        /**
         * Instance name; "instanceN" when no name is given.
         */
        public String name = null;

        public String dropTarget = null;

        public String url = null;

        public int highQuality = 1;

        public int focusRect = 0;

        public float xScale = 100;

        public float yScale = 100;

        public float xRotation = 0.0f;

        /**
         * The default of 90 matches the default matrixB 1 and matrixD 0, since atan2(1, 0) is 90
         * degrees.
         */
        public float skewRotation = 90.0f;
        
        /**
         * matrixA and matrixC form the x column read by xScale and xRotation; matrixB and matrixD
         * form the column read by yScale and skewRotation.
         */
        public float matrixA = 1.0f;

        public float matrixB = 1.0f;

        public float matrixC = 0.0f;

        public float matrixD = 0.0f;
        
        public float redMultiplier = 1.0f;

        public float greenMultiplier = 1.0f;

        public float blueMultiplier = 1.0f;

        public short redOffset = 0;

        public short greenOffset = 0;

        public short blueOffset = 0;

        public short alphaOffset = 0;

        private ClipState(RenderContext stage)
        {
            super();
            this.stage = stage;
        }

        /**
         * A shallow copy of this ClipState.
         */
        public ClipState copy()
        {
            try
            {
                // Object.clone copies fields without copying referenced objects, so the copy
                // shares stage with the original.
                final ClipState c = (ClipState) super.clone();
                return c;
            } catch (CloneNotSupportedException e)
            {
                // Not reachable while this class implements Cloneable.
                throw new RuntimeException("Can't happen!", e);
            }
        }

        @Override
        public Object clone() throws CloneNotSupportedException
        {
            return copy();
        }

        public double getPropertyValue(PropertyName name)
        {
            // Draws a pooled Value, reads it as a number, then gives it back to the pool.
            final Value v = getPropertyObject(name);
            final double n = v.toNumber();
            stage.bitmapCache.give(v);
            return n;
        }

        /**
         * Each call takes a Value from stage.bitmapCache; _rotation maps to xRotation.
         */
        public Value getPropertyObject(PropertyName name)
        {
            switch (name)
            {
            case _x:
                return stage.bitmapCache.obtain(this.x);
            case _y:
                return stage.bitmapCache.obtain(this.y);
            case _xscale:
                return stage.bitmapCache.obtain(this.xScale);
            case _yscale:
                return stage.bitmapCache.obtain(this.yScale);
            case _currentframe:
                return stage.bitmapCache.obtain(this.currentFrame);
            case _totalframes:
                return stage.bitmapCache.obtain(this.totalFrames);
            case _alpha:
                return stage.bitmapCache.obtain(this.alpha);
            case _visible:
                return stage.bitmapCache.obtain(this.visible);
            case _width:
                return stage.bitmapCache.obtain(this.width);
            case _height:
                return stage.bitmapCache.obtain(this.height);
            case _rotation:
                return stage.bitmapCache.obtain(this.xRotation);
            case _target:
                return stage.bitmapCache.obtain(this.target);
            case _framesloaded:
                return stage.bitmapCache.obtain(this.framesLoaded);
            case _name:
                return stage.bitmapCache.obtain(this.name);
            case _droptarget:
                return stage.bitmapCache.obtain(this.dropTarget);
            case _url:
                return stage.bitmapCache.obtain(this.url);
            case _highquality:
                return stage.bitmapCache.obtain(this.highQuality);
            case _focusrect:
                return stage.bitmapCache.obtain(this.focusRect);
            default:
                throw new RuntimeException("Unknown property name: " + name);
            }
        }

        public enum PropertyName
        {
            _x, _y,
            _xscale, _yscale,
            _currentframe, _totalframes, _alpha, _visible,
            _width, _height, _rotation, _target, _framesloaded, _name, _droptarget,
            _url, _highquality, _focusrect;
            
            /**
             * Cached because values() returns a new array on every call.
             */
            private static PropertyName[] cachedValues;
            
            /**
             * Index follows declaration order: 0 gives _x, 17 gives _focusrect, anything outside 0
             * to 17 gives null.
             */
            public static PropertyName fromIndex(final int index)
            {
                if (cachedValues == null)
                    cachedValues = values();
                
                return index >= 0 && index < cachedValues.length
                        ? cachedValues[index] : null;
            }
        }

        /**
         * Writes the raw field only: setting _xscale changes xScale without touching the matrix,
         * unlike setXScale; integer fields truncate, so 2.7 for _currentframe stores 2.
         */
        public void setPropertyValue(PropertyName name, Value value)
        {
            switch (name)
            {
            case _x:
                this.x = (float) value.toNumber();
                break;
            case _y:
                this.y = (float) value.toNumber();
                break;
            case _xscale:
                this.xScale = (float) value.toNumber();
                break;
            case _yscale:
                this.yScale = (float) value.toNumber();
                break;
            case _currentframe:
                this.currentFrame = (int) value.toNumber();
                break;
            case _totalframes:
                this.totalFrames = (int) value.toNumber();
                break;
            case _alpha:
                this.alpha = (float) value.toNumber();
                break;
            case _visible:
                this.visible = (int) value.toNumber();
                break;
            case _width:
                this.width = (int) value.toNumber();
                break;
            case _height:
                this.height = (int) value.toNumber();
                break;
            case _rotation:
                this.xRotation = (float) value.toNumber();
                break;
            case _target:
                this.target = value.toText(stage);
                break;
            case _framesloaded:
                this.framesLoaded = (int) value.toNumber();
                break;
            case _name:
                this.name = value.toText(stage);
                break;
            case _droptarget:
                this.dropTarget = value.toText(stage);
                break;
            case _url:
                this.url = value.toText(stage);
                break;
            case _highquality:
                this.highQuality = (int) value.toNumber();
                break;
            case _focusrect:
                this.focusRect = (int) value.toNumber();
                break;
            default:
                throw new RuntimeException("Unknown property name: " + name);
            }
            // The value is returned to the pool after use, so callers must not read it afterwards.
            stage.bitmapCache.give(value);
        }

    }

    /**
     * Sets the instance name and registers this clip with its parent.
     * 
     * @param name
     *            instance name, or null to generate one
     */
    public void registerName(String name)
    {
        // Without a parent the name is always instance1 and instanceCount is untouched.
        if (name != null)
            state.name = name;
        else if (parent != null)
            state.name = "instance" + (++parent.instanceCount);
        else
            state.name = "instance1";

        if (parent != null)
        {
            parent.children.add(this);
            final String nameKey = state.name;
            final List<MovieClip> tagNames =
                    parent.childrenByName.get(nameKey);

            // A missing or emptied list is replaced by a new one holding just this clip.
            if (tagNames == null || tagNames.isEmpty())
            {
                final List<MovieClip> instances = new ArrayList<MovieClip>();
                instances.add(this);
                parent.childrenByName.put(
                    state.name, instances);
            }
            else
            {
                // A repeated name is logged and appended, so getChildByName keeps returning the
                // first clip registered under it.
                log.logError("[initProperties] same name property detected.");
                tagNames.add(this);
            }
        }
    }

    /**
     * Update with the specified PlaceObject (diff).
     * 
     * @param diff
     *            PlaceObject whose matrix and color transform are applied
     */
    public void applyPlacement(PlaceObject diff)
    {
        // A null matrix keeps the current transform, but a null color transform resets color to
        // identity.
        if (diff.matrix != null)
            applyMatrix(diff.matrix);
        if (diff.colorTransform != null)
            applyColorTransform(diff.colorTransform);
        else
            applyColorTransform(SwfColorTransform.IDENTITY);
    }

    /**
     * Make matrix with the specified SWF matrix object.
     * 
     * @param m
     *            SWF matrix to apply
     */
    private void applyMatrix(SwfMatrix m)
    {
        // Twips to pixels, e.g. 250 gives 12.5; the field mapping mirrors getMatrix.
        state.x = m.getTranslateX() / 20.0f;
        state.y = m.getTranslateY() / 20.0f;
        state.matrixA = m.getScaleX();
        state.matrixB = m.getScaleY();
        state.matrixC = m.getRotate0();
        state.matrixD = m.getRotate1();
        updateScaleRotation();
    }

    private void updateScaleRotation()
    {
        updateStamp = stage.frameId;
        // Each scale is its column's length times 100 and each angle is its column's atan2 in
        // degrees; matrixA 0 and matrixC 2 give xScale 200 and xRotation 90.
        state.xScale = (float) Math.sqrt(state.matrixA * state.matrixA + state.matrixC
            * state.matrixC)
            * 100.0f;
        state.yScale = (float) Math.sqrt(state.matrixB * state.matrixB + state.matrixD
            * state.matrixD)
            * 100.0f;

        state.xRotation = (float) (Math.atan2(
            state.matrixC, state.matrixA) * 180 / Math.PI);
        state.skewRotation = (float) (Math.atan2(
            state.matrixB, state.matrixD) * 180 / Math.PI);
    }

    /**
     * Make color with the specified SWF color transform object.
     * 
     * @param c
     *            SWF color transform to apply
     */
    private void applyColorTransform(SwfColorTransform c)
    {
        updateStamp = stage.frameId;
        // A 0 to 1 multiplier becomes the 0 to 100 alpha, e.g. 0.5 gives 50.
        state.alpha = c.multiplyAlpha * 100;
        state.redMultiplier = c.multiplyRed;
        state.greenMultiplier = c.multiplyGreen;
        state.blueMultiplier = c.multiplyBlue;
        state.redOffset = c.addRed;
        state.greenOffset = c.addGreen;
        state.blueOffset = c.addBlue;
        state.alphaOffset = c.addAlpha;
    }

    /**
     * Whether this clip is shown.
     * 
     * @return <code>true</code> if visible is non-zero and both scales are
     *         positive, otherwise <code>false</code>.
     */
    public boolean isDisplayed()
    {
        // Scales derived from the matrix are never negative, but a direct property write can store
        // zero or a negative value and hide the clip.
        boolean displayed =
                this.state.visible != 0
                        && this.state.xScale > 0
                        && this.state.yScale > 0;

      if (!displayed)
          log.logDebug("Not displayed: " + absoluteName);
      
      return displayed;
    }

    public void setProperty(
            RenderContext stage, ClipState.PropertyName name, Value value)
    {
        // Stamps with the frameId of the passed context, not the stage field.
        updateStamp = stage.frameId;
        this.state.setPropertyValue(name, value);
    }

}
