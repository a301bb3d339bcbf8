/*
 * Holds an int depth and a SwfPlaceObject together in two final fields.
 */
package jp.telravan;

import jp.b.a.swf.SwfPlaceObject;

public class DepthRef {
	public final int depth;
	public final SwfPlaceObject placeObject;

	public DepthRef(int depth, SwfPlaceObject placeObject) {
		this.depth = depth;
		this.placeObject = placeObject;
	}
}
