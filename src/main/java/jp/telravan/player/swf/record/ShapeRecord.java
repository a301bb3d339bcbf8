package jp.telravan.player.swf.record;

import jp.b.a.render.BucketTracker;
import jp.b.a.swf.RecordType;

/**
 * Represents a single instruction encoded within a shape.
 */
public interface ShapeRecord {

	/**
	 * Gets the type of this record.
	 * 
	 * @return record type enum
	 */
	RecordType getType();

	/**
	 * Interpolates this record with the corresponding record from another ratio
	 * and returns the result.
	 * 
	 * @param to
	 *            corresponding record from the next ratio
	 * @param fromWeight
	 *            weight for value from next ratio
	 * @param toWeight
	 *            weight for value from current ratio
	 * @return intermediate record of this type
	 */
	ShapeRecord interpolate(ShapeRecord to, double fromWeight, double toWeight);

	/**
	 * Applies this record to modify the render state.
	 * 
	 * @param tracker
	 *            compositing buckets
	 */
	void apply(BucketTracker tracker);
}
