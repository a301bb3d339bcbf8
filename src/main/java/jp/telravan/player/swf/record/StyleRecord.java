package jp.telravan.player.swf.record;

import java.util.List;

import jp.b.a.render.BucketTracker;
import jp.b.a.render.RenderBucket;
import jp.b.a.swf.RecordType;
import jp.b.a.swf.SwfFillStyle;
import jp.b.a.swf.SwfLineStyle;

/**
 * Represents a change in fill settings.
 */
public class StyleRecord implements ShapeRecord {

	/**
	 * Whether there is a new interior fill.
	 */
	public final boolean hasFillIndex;

	/**
	 * Whether there is a new outline index.
	 */
	public final boolean hasLineIndex;

	/**
	 * Whether there is a new outline style.
	 */
	public final boolean hasStyleIndex;

	/**
	 * Whether there is a relative move.
	 */
	public final boolean hasMove;

	/**
	 * Relative x (horizontal) offset.
	 */
	public final int moveX;

	/**
	 * Relative y (vertical) offset.
	 */
	public final int moveY;

	/**
	 * Interior fill index.
	 */
	public final int lineIndex;

	/**
	 * Outline style index.
	 */
	public final int styleIndex;

	/**
	 * Outline fill index.
	 */
	public final int fillIndex;

	/**
	 * Interior fill styles.
	 */
	public final SwfFillStyle[] lineStyles;

	/**
	 * Outline styles.
	 */
	public final SwfLineStyle[] fillStyles;

	/**
	 * Constructs a style modification record.
	 * 
	 * @param hasFillIndex
	 *            whether there is a new interior fill
	 * @param hasLineIndex
	 *            whether there is a new outline index
	 * @param hasStyleIndex
	 *            whether there is a new outline style
	 * @param hasMove
	 *            whether there is a relative move
	 * @param moveX
	 *            relative x (horizontal) offset
	 * @param moveY
	 *            relative y (vertical) offset
	 * @param lineIndex
	 *            interior fill index
	 * @param styleIndex
	 *            outline style index
	 * @param fillIndex
	 *            outline fill index
	 * @param lineStyles
	 *            interior fill styles
	 * @param fillStyles
	 *            outline styles
	 */
	public StyleRecord(final boolean hasFillIndex, final boolean hasLineIndex,
			final boolean hasStyleIndex, final boolean hasMove,
			final int moveX, final int moveY, final int lineIndex,
			final int styleIndex, final int fillIndex,
			final SwfFillStyle[] lineStyles, final SwfLineStyle[] fillStyles) {
		this.hasFillIndex = hasFillIndex;
		this.hasLineIndex = hasLineIndex;
		this.hasStyleIndex = hasStyleIndex;
		this.hasMove = hasMove;
		this.moveX = moveX;
		this.moveY = moveY;
		this.lineIndex = lineIndex;
		this.styleIndex = styleIndex;
		this.fillIndex = fillIndex;
		this.lineStyles = lineStyles;
		this.fillStyles = fillStyles;
	}

	public RecordType getType() {
		return RecordType.ShapeStyle;
	}

	public ShapeRecord interpolate(final ShapeRecord to,
			final double fromWeight, final double toWeight) {
		if (!(to instanceof StyleRecord)) {
			throw new RuntimeException("Illegal type: " + to.getType());
		}
		final StyleRecord record = (StyleRecord) to;
		return new StyleRecord(hasFillIndex, hasLineIndex, hasStyleIndex, hasMove || record.hasMove,
				(int) Math.round((moveX * toWeight)
						+ (record.moveX * fromWeight)), (int) Math
						.round((moveY * toWeight)
								+ (record.moveY * fromWeight)), lineIndex,
				styleIndex, fillIndex, lineStyles, fillStyles);
	}

	public void apply(final BucketTracker tracker) {
		RenderBucket bucket = tracker.getCurrent();
		tracker.distributePath();
		if ((fillStyles != null) || (lineStyles != null)) {
			tracker.commitCurrent();
			bucket = tracker.getCurrent();
			if (fillStyles != null) {
				bucket.shapes = fillStyles;
				bucket.fillPaths = new List[fillStyles.length];
			}
			if (lineStyles != null) {
				bucket.fills = lineStyles;
				bucket.strokePaths = new List[lineStyles.length];
				bucket.maskPaths = new List[lineStyles.length];
			}
		}
		if (hasMove) {
			bucket.maskCount = moveX;
			bucket.flags = moveY;
		}
		if (hasFillIndex) {
			bucket.shapeCount = fillIndex;
		}
		if (hasLineIndex) {
			bucket.fillCount = lineIndex;
		}
		if (hasStyleIndex) {
			bucket.strokeCount = styleIndex;
		}
	}
}
