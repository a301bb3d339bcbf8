/*
 * Holds a shape with start and end states, each with its own bounds and edges, plus fill and line
 * style lists shared by both states.
 */
package jp.telravan.shape;

import jp.telravan.TextUtils2;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColorRange;
import jp.b.a.swf.SwfFillOption;
import jp.b.a.swf.SwfShapeData;

public class ShapeTag extends Tag {

	public final Bounds startBounds;
	public final Bounds endBounds;
	public final SwfFillOption[] fillStyles;
	public final SwfColorRange[] lineStyles;
	public final SwfShapeData startEdges;
	public final SwfShapeData endEdges;
	private final Bounds morphBounds;

	public ShapeTag(int tagType, Bounds startBounds, Bounds endBounds,
			SwfFillOption[] fillStyles, SwfColorRange[] lineStyles,
			SwfShapeData startEdges, SwfShapeData endEdges) {
		super(tagType);
		this.startBounds = startBounds;
		this.endBounds = endBounds;
		this.fillStyles = fillStyles;
		this.lineStyles = lineStyles;
		this.startEdges = startEdges;
		this.endEdges = endEdges;
		// Computed once from both bounds, so getBounds covers the start and end states without any
		// work per call.
		this.morphBounds = TextUtils2.unionRect(startBounds, endBounds);
	}

	@Override
	public Bounds getBounds() {
		return morphBounds;
	}

}
