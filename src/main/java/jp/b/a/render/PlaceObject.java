package jp.b.a.render;

import jp.b.a.swf.SwfMatrix;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfPlaceObject;

/**
 * This class has all information for making the matrix, color, and alpha
 * channel.
 */
public class PlaceObject implements Cloneable
{
    /**
     * ID of the character placed by this PlaceObject.
     */
    public int characterId;

    /**
     * The hierarchical depth to show its character.
     */
    public int depth;

    /**
     * The {@link SwfMatrix matrix} for x-y translate, scale, and rotate of
     * point positions belongs to the characters. NULL means the matrix was
     * not updated and it stays the way before.
     */
    public SwfMatrix matrix;

    /**
     * The color transform for this PlaceObject. NULL means identity.
     */
    public SwfColorTransform colorTransform;

    public int ratio;

    /**
     * Tag name to give to the child movie clip.
     */
    public String name;
    
    /**
     * mask characters up to
     */
    public int clipDepth;

    /**
     * Point to the owner and the frame stamp of the character associated with
     * this PlaceObject.
     */
    public Placement attachment;

    ////////////////////////////////////////////////////////////////
    
    public PlaceObject(SwfPlaceObject swfPlace)
    {
        this.characterId = swfPlace.characterId;
        this.depth       = swfPlace.depth;
        this.matrix      = swfPlace.transform;
        this.colorTransform  = swfPlace.colorTransform;
        this.ratio       = swfPlace.ratio;
        this.name        = swfPlace.name;
        this.clipDepth   = swfPlace.clipDepth;        
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

    public PlaceObject copy()
    {
        try
        {
            final PlaceObject c = (PlaceObject) super.clone();
            if (c.attachment != null)
                c.attachment = null;
            return c;
        } catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("Can't happen!", e);
        }
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + characterId;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final PlaceObject other = (PlaceObject) obj;
        if (characterId != other.characterId)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "PlaceObject(" + characterId + ") "
                + (name != null ? "name=" + name + ", " : "")
                + "depth=" + depth + ", clipDepth=" + clipDepth
                + ", ratio=" + ratio + ", "
                + (matrix != null ? "transform=" + matrix + ", " : "")
                + (colorTransform != null ? "colorTransform=" + colorTransform + ", "
                    : "")
                + (attachment != null ? "attachment=" + attachment : "") + "]";
    }

}
