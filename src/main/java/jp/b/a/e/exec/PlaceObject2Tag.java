/*
 * Handles the extended placement tag. It reads eight flag bits and the optional fields they
 * announce, then decides whether the object is added, modified or replaced, and updates the
 * current layer's live table of depths. Each DepthRef in that table holds the frame where its
 * placement began and the placement itself. Replacing an object closes the spans already recorded
 * for that depth. Before any of this, resolveCharacterId may swap the id for one derived from a
 * ShapeTag.
 */
package jp.b.a.e.exec;

import android.util.SparseArray;

import jp.telravan.DepthRef;
import jp.telravan.FrameSpan;
import jp.telravan.Logger;
import jp.telravan.TextUtils2;
import jp.telravan.parse.BitReader;
import jp.telravan.parse.LayerTable;
import jp.telravan.parse.RenderState;
import jp.telravan.shape.DisplayTag;
import jp.telravan.shape.ShapeTag;
import jp.b.a.swf.PlaceAction;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;
import jp.b.a.swf.SwfPlaceObject;

public class PlaceObject2Tag implements TagHandler {
    private static final Logger LOG = new Logger();

    @Override
    public void apply(BitReader reader, RenderState state) {
        reader.alignToByte();
        // placeFlagClipActions
        final boolean hasClipActions = reader.readBit();
        // placeFlagClipDepth
        final boolean hasClipDepth = reader.readBit();
        // placeFlagName
        final boolean hasName = reader.readBit();
        // placeFlagRatio
        final boolean hasRatio = reader.readBit();
        // placeFlagColorTransform
        final boolean hasColorTransform = reader.readBit();
        // placeFlagHasMatrix
        final boolean hasMatrix = reader.readBit();
        // placeFlagHasCharacter
        final boolean hasCharacter = reader.readBit();
        // placeFlagMove
        final boolean isMove = reader.readBit();
        reader.alignToByte();
        // Depth
        final int depth = reader.readUnsignedShort();

        // Optional fields are read in this fixed order; absent ones keep the defaults 0, null,
        // null, -1, null and 0.
        int characterId = 0;
        if (hasCharacter)
            characterId = reader.readUnsignedShort();
        SwfMatrix matrix = null;
        if (hasMatrix)
            matrix = state.owner.readMatrix(reader, state);
        SwfColorTransform cxform = null;
        if (hasColorTransform)
            cxform = state.owner.readColorTransform(reader, state);
        int ratio = -1;
        if (hasRatio)
            ratio = reader.readUnsignedShort();
        String name = null;
        if (hasName)
            name = state.owner.readString(reader, state);
        int clipDepth = 0;
        if (hasClipDepth)
            clipDepth = reader.readUnsignedShort();

        if (hasClipActions) {
            // At version 5 or lower the flag is logged as invalid and six bytes are skipped.
            if (state.version <= 5) {
                LOG.logError("invalid data: placeFlagHasClipActions must be 0");
                reader.skipBytes(6);
            }
        }
        reader.alignToByte();

        final int realObjectId = resolveCharacterId(state, characterId, ratio); {
            final PlaceAction actionType;
            // No move with a character adds, and move with a character replaces. Move without a
            // character modifies, unless the resolved id is a morph shape id, in which case it
            // replaces. Neither flag set throws.
            if (!isMove && hasCharacter) {
                actionType = PlaceAction.Add;
            } else if (isMove && !hasCharacter) {
                if (TextUtils2.isMorphShapeId(realObjectId)) {
                    actionType = PlaceAction.Replace;
                } else {
                    actionType = PlaceAction.Modify;
                }
            } else if (isMove && hasCharacter) {
                actionType = PlaceAction.Replace;
            } else {
                throw new RuntimeException("Unknown object type pattern: placeFlagMove=" + isMove + ", placeFlagHasCharacter=" + hasCharacter);
            }

            SwfPlaceObject entry =
                    new SwfPlaceObject(realObjectId, depth, matrix, cxform, ratio, name, clipDepth);

            final LayerTable layer = state.currentLayer();

            final SparseArray<DepthRef> table = layer.states;
            final DepthRef before = table.get(depth);
            final int startFrame;
            if (actionType == PlaceAction.Add) {
                // Adding onto an occupied depth is logged and the tag is ignored, so the earlier
                // placement stays live.
                if (before != null) {
                    LOG.logDebug("[initFrameMaps] placeObject conflict detected. broken swf on depth " + depth + ", " + realObjectId);
                    return;
                }
                startFrame = layer.currentId;
            } else if (before != null) {
                // The new fields are combined with the earlier placement at this depth through
                // mergeWith before anything is stored.
                entry = entry.mergeWith(before.placeObject);
                if (actionType == PlaceAction.Replace) {
                    // Closes the old object. For example, if it started at frame 3 and the current
                    // id is 7, the spans for frames 3 to 6 become [3, 7). This relies on
                    // ShowFrameTag having recorded a span at this depth for each of those frames.
                    for (int frame = before.depth; frame < layer.currentId; frame++) {
                        final FrameSpan span = layer.layers.get(frame).get(depth);
                        span.startFrame = before.depth;
                        span.endFrame = layer.currentId;
                    }
                    startFrame = layer.currentId;
                } else {
                    // Modify keeps the original start frame, so the object's span continues
                    // unbroken.
                    startFrame = before.depth;
                }
            } else {
                // Invalid information
                return;
            }
            // The first constructor argument is the start frame; later tags read it back through
            // the depth field.
            table.put(depth, new DepthRef(startFrame, entry));
        }
    }

    /**
     * Looks the id up in state.entries. Only a ShapeTag entry is swapped, for the tag type of the
     * shape that morphToShape builds with the ratio; the ratio is -1 when none was read. Any other
     * entry returns the id unchanged.
     */
    private int resolveCharacterId(RenderState state, int objectId, int ratio) {
        final DisplayTag displayTag = state.entries.get(objectId);
        if (displayTag instanceof ShapeTag) {
            LOG.logInfo("[initFrameMaps] morph: " + objectId);
            final ShapeTag shape = (ShapeTag) displayTag;
            objectId = TextUtils2.morphToShape(state, shape, ratio, state.entries).getTagType();
        }

        return objectId;
    }
}
