/*
 * Immutable record of one placement of a character at a depth, with optional transform, color
 * transform, ratio, name and clip depth. mergeWith lays this record over another one. Each field
 * comes from this record unless it holds its unset marker, in which case the other's value is
 * used. Depth always stays this record's own.
 */
package jp.b.a.swf;

/**
 * Operation that places an object on the stage.
 */
public class SwfPlaceObject {
    // Characteristic ID
    public final int characterId;
    // Depth of this object
    public final int depth;
    // Screen placement
    public final SwfMatrix transform;
    // Color transformation parameters
    public final SwfColorTransform colorTransform;
    // Morphing ratio
    public final int ratio;
    // Layer name to use for this object
    public final String name;
    // Clipping Mask depth
    public final int clipDepth;

    /**
     * Stores all arguments as given; a null transform or color transform, ratio -1, and
     * characterId or clipDepth 0 are the values mergeWith treats as unset.
     */
    public SwfPlaceObject(int characterId, int depth, SwfMatrix transform, SwfColorTransform colorTransform, int ratio, String name,
                          int clipDepth) {
        super();
        this.characterId = characterId;
        this.depth = depth;
        this.transform = transform;
        this.colorTransform = colorTransform;
        this.ratio = ratio;
        this.name = name;
        this.clipDepth = clipDepth;
    }

    @Override
    public String toString() {
        // A null name, transform or color transform is left out, and the text is labelled
        // SWFPlaceObject2 whatever produced the record.
        return "SWFPlaceObject2(" + this.characterId + ") " + (this.name != null ? "name=" + this.name + ", " : "") + "depth="
            + this.depth + ", clipDepth=" + this.clipDepth + ", ratio=" + this.ratio + ", "
            + (this.transform != null ? "transform=" + this.transform + ", " : "")
            + (this.colorTransform != null ? "colorTransform=" + this.colorTransform + ", " : "") + "]";
    }

    public SwfPlaceObject mergeWith(SwfPlaceObject other) {
        // Each field has its own unset marker: 0 for characterId and clipDepth, -1 for ratio, null
        // for the references. For example, this ratio -1 over other ratio 40 gives 40, while this
        // ratio 0 stays 0.
        int newCharacterId = this.characterId == 0 ? other.characterId : this.characterId;
        SwfMatrix newTransform = this.transform == null ? other.transform : this.transform;
        SwfColorTransform newColorTransform = this.colorTransform == null ? other.colorTransform : this.colorTransform;
        int newRatio = this.ratio == -1 ? other.ratio : this.ratio;
        String newName = this.name == null ? other.name : this.name;
        // other is read only for fields that are unset here, so the result never mixes parts of a
        // single field.
        int newClipDepth = this.clipDepth == 0 ? other.clipDepth : this.clipDepth;

        return new SwfPlaceObject(newCharacterId, this.depth, newTransform, newColorTransform, newRatio, newName, newClipDepth);
    }
}
