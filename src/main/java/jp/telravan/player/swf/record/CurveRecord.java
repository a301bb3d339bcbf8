package jp.telravan.player.swf.record;

import jp.b.a.render.BucketTracker;
import jp.b.a.render.PathPoint;
import jp.b.a.render.RenderBucket;
import jp.b.a.swf.RecordType;

/**
 * Represents a curve drawn from the current point through the control point to
 * the anchor point.
 */
public class CurveRecord implements ShapeRecord {

	/**
	 * Relative offset of the control point.
	 */
	public final int controlX;

	/**
	 * Relative offset of the control point.
	 */
	public final int controlY;

	/**
	 * Relative offset of the anchor point.
	 */
	public final int anchorX;

	/**
	 * Relative offset of the anchor point.
	 */
	public final int anchorY;

	/**
	 * Constructs a curve record.
	 * 
	 * @param controlX
	 *            relative offset of the control point
	 * @param controlY
	 *            relative offset of the control point
	 * @param anchorX
	 *            relative offset of the anchor point
	 * @param anchorY
	 *            relative offset of the anchor point
	 */
	public CurveRecord(final int controlX, final int controlY,
			final int anchorX, final int anchorY) {
		this.controlX = controlX;
		this.controlY = controlY;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	public RecordType getType() {
		return RecordType.Curve;
	}

	public ShapeRecord interpolate(final ShapeRecord to,
			final double fromWeight, final double toWeight) {
		if (!(to instanceof CurveRecord)) {
			throw new RuntimeException("Illegal type: " + to.getType());
		}
		final CurveRecord record = (CurveRecord) to;
		return new CurveRecord((int) Math.round((controlX * toWeight)
				+ (record.controlX * fromWeight)), (int) Math
				.round((controlY * toWeight) + (record.controlY * fromWeight)),
				(int) Math.round((anchorX * toWeight)
						+ (record.anchorX * fromWeight)), (int) Math
						.round((anchorY * toWeight)
								+ (record.anchorY * fromWeight)));
	}

	public void apply(final BucketTracker tracker) {
		final RenderBucket bucket = tracker.getCurrent();
		final int controlAbsX = bucket.maskCount + controlX;
		final int controlAbsY = bucket.flags + controlY;
		final int anchorAbsX = controlAbsX + anchorX;
		final int anchorAbsY = controlAbsY + anchorY;
		bucket.currentPath.add(new PathPoint(bucket.maskCount, bucket.flags,
				controlAbsX, controlAbsY, anchorAbsX, anchorAbsY));
		bucket.maskCount = anchorAbsX;
		bucket.flags = anchorAbsY;
	}
}
