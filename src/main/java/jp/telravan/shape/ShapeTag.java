package jp.telravan.shape;

import jp.telravan.TextUtils2;
import jp.b.a.swf.Bounds;
import jp.b.a.swf.SwfColorRange;
import jp.b.a.swf.SwfFillOption;
import jp.b.a.swf.SwfShapeData;

public class ShapeTag extends Tag {

	public final Bounds startBounds;
	public final Bounds endBounds;
	public final SwfFillOption[] startEdges;
	public final SwfColorRange[] endEdges;
	public final SwfShapeData fillStyles;
	public final SwfShapeData lineStyles;
	private final Bounds morphBounds;

	public ShapeTag(int tagType, Bounds startBounds, Bounds endBounds,
			SwfFillOption[] startEdges, SwfColorRange[] endEdges,
			SwfShapeData fillStyles, SwfShapeData lineStyles) {
		super(tagType);
		this.startBounds = startBounds;
		this.endBounds = endBounds;
		this.startEdges = startEdges;
		this.endEdges = endEdges;
		this.fillStyles = fillStyles;
		this.lineStyles = lineStyles;
		this.morphBounds = TextUtils2.unionRect(startBounds, endBounds);
	}

	@Override
	public Bounds getBounds() {
		return morphBounds;
	}

}
