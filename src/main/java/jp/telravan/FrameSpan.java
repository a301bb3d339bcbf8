/*
 * Records the frames during which one SwfPlaceObject is placed: startFrame counts as inside the
 * span, endFrame does not, and an endFrame of -1 leaves the span open-ended.
 */
package jp.telravan;

import jp.b.a.swf.SwfPlaceObject;

public class FrameSpan {

	public int startFrame;

	/** この値は含まない */
	public int endFrame;

	public SwfPlaceObject target;

	public FrameSpan() {
		this(1, -1, null);
	}

	public FrameSpan(int startFrame, int endFrame, SwfPlaceObject target) {
		this.startFrame = startFrame;
		this.endFrame = endFrame;
		this.target = target;
	}

	@Override
	public String toString() {
		return "FrameSpan (" + startFrame + ", " + endFrame + ") object="
				+ target + "]";
	}

	/**
	 * Example: span (5, 10) covers frames 5 to 9, and span (5, -1) covers frame 5 and every later
	 * frame.
	 */
	public boolean covers(int frame) {
		return this.startFrame <= frame &&
				(this.endFrame == -1 || frame < this.endFrame);
	}

}
