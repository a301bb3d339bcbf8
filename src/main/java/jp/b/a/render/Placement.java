/*
 * Links a placed object to the clip it created and the stage frame of its last change.
 */
package jp.b.a.render;

public class Placement
{
    public final int id;

    public MovieClip owner;

    public int stamp;

    public Placement()
    {
        this.id = 0;
    }

    public Placement(int id, int stamp)
    {
        this.id = id;
        this.stamp = stamp;
    }
}
