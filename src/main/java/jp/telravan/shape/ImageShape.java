/*
 * Places a LayerTable character as a new MovieClip: place() creates the clip, applies the
 * placement to it and stores it as the owner on the placement's attachment. Bounds are read from
 * that stored clip at render time, because the tag has no fixed bounds of its own.
 */
package jp.telravan.shape;

import jp.b.a.render.MovieClip;
import jp.b.a.render.PlaceObject;
import jp.b.a.render.RenderContext;
import jp.b.a.swf.Bounds;
import jp.telravan.parse.LayerTable;

public class ImageShape extends Tag {
    public final LayerTable character;

    public ImageShape(int type, LayerTable character) {
        super(type);
        this.character = character;
    }

    @Override
    public Bounds getBounds() {
        return null;
    }

    @Override
    public Bounds getBoundsWith(PlaceObject place, RenderContext render) {
        return place.attachment.owner.getBounds(render);
    }

    @Override
    public void place(MovieClip parent, final PlaceObject place, boolean orphaned, RenderContext render) {
        MovieClip created = MovieClip.create(tagType, place.name, this.character, parent, orphaned, render);
        created.applyPlacement(place);
        place.attachment.owner = created;
    }
}
