/*
 * Mutable, reusable record of one input event. Each setter overwrites all four fields, so an event
 * taken from a pool keeps nothing from its last use. Pointer events set key to Key.NULL, and key
 * presses set both coordinates to NaN.
 */
package jp.telravan.player.touch;

import jp.telravan.Key;
import jp.telravan.Point;

/**
 * タッチイベントクラス
 *
 */
public class TouchEvent {
	public TouchType type;
	public float flickDegree;
	public Point position = new Point();
	public Key key;
	
	@Override
	public String toString() {
		return "TouchEvent [" + (type != null ? "type=" + type + ", " : "")
				+ "flickDegree=" + flickDegree + ", "
				+ (position != null ? "position=" + position + ", " : "")
				+ (key != null ? "key=" + key : "") + "]";
	}

	public void setDown(int x, int y) {
		type = TouchType.DOWN;
		flickDegree = 0;
		position.x = x;
		position.y = y;
		key = Key.NULL;
	}

	public void setTap(int x, int y) {
		type = TouchType.TAP;
		flickDegree = 0;
		position.x = x;
		position.y = y;
		key = Key.NULL;
	}

	public void setFlick(float flickDegree, int x, int y) {
		type = TouchType.FLICK;
		this.flickDegree = flickDegree;
		position.x = x;
		position.y = y;
		key = Key.NULL;
	}

	public void setPressKey(Key key) {
		type = TouchType.PRESS_KEY;
		flickDegree = 0;
		position.x = Float.NaN;
		position.y = Float.NaN;
		this.key = key;
	}
}
