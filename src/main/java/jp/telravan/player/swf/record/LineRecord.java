package jp.telravan.player.swf.record;

import jp.b.a.render.BucketTracker;
import jp.b.a.render.PathPoint;
import jp.b.a.render.RenderBucket;
import jp.b.a.swf.RecordType;

/**
 * Represents a straight line drawn between two connected points.
 */
public class LineRecord implements ShapeRecord {

	/**
	 * Relative x (horizontal) distance from point to point.
	 */
	public final int deltaX;

	/**
	 * Relative y (vertical) distance from point to point.
	 */
	public final int deltaY;

	/**
	 * Constructs a line segment record.
	 * 
	 * @param deltaX
	 *            relative x (horizontal) distance from point to point
	 * @param deltaY
	 *            relative y (vertical) distance from point to point
	 */
	public LineRecord(final int deltaX, final int deltaY) {
		this.deltaX = deltaX;
		this.deltaY = deltaY;
	}

	public RecordType getType() {
		return RecordType.Line;
	}

	public ShapeRecord interpolate(final ShapeRecord to,
			final double fromWeight, final double toWeight) {
		if (!(to instanceof LineRecord)) {
			throw new RuntimeException("Illegal type: " + to.getType());
		}
		final LineRecord record = (LineRecord) to;
		return new LineRecord((int) Math.round((deltaX * toWeight)
				+ (record.deltaX * fromWeight)), (int) Math
				.round((deltaY * toWeight) + (record.deltaY * fromWeight)));
	}

	public void apply(final BucketTracker tracker) {
		final RenderBucket bucket = tracker.getCurrent();
		final int x = bucket.maskCount + deltaX;
		final int y = bucket.flags + deltaY;
		bucket.currentPath.add(new PathPoint(bucket.maskCount, bucket.flags, x,
				y));
		bucket.maskCount = x;
		bucket.flags = y;
	}
}
