/*
 * Holds player options: text layout, buffer size, key state, flick-to-key mapping, frame-rate
 * threshold, antialias, loop and callbacks. Each nested class's clone() delegates to copy(), which
 * calls Object.clone and wraps CloneNotSupportedException in a RuntimeException; that exception
 * cannot occur, because each class is Cloneable. Player reads threshold in initLoop, antialias in
 * runFrames and flick in resolveEvent.
 */
package jp.telravan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TouchConfig implements Cloneable {

	public static class BufferSize implements Cloneable {
		/** バッファのサイズです。 */
		public int size = 512;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}

		public BufferSize copy() {
			try {
				return (BufferSize)super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new RuntimeException("Logic error", ex);
			}
		}
	}

	public static class TextLayout implements Cloneable {
		/** テキストを配置する矩形領域の幅です。 */
		public int maxWidth = 256;

		public boolean wrap = false;

		/** テキストを配置する矩形領域の高さです。 */
		public int maxHeight = 256;

		public enum VAlign {
			TOP, CENTER, BOTTOM
		}

		/** テキストの垂直方向の配置です。 */
		public VAlign vAlign = VAlign.CENTER;
		public enum HAlign {
			LEFT, CENTER, RIGHT
		}

		/** テキストの水平方向の配置です。 */
		public HAlign hAlign = HAlign.CENTER;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}

		public TextLayout copy() {
			try {
				return (TextLayout)super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new RuntimeException("Logic error", ex);
			}
		}
	}

	public static class PressedKeys implements Cloneable {
		public Set<Integer> keys = new HashSet<Integer>();
		public boolean flick;
		public boolean cached = false;

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}

		public PressedKeys copy() {
			PressedKeys ret;
			try {
				ret = (PressedKeys)super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new RuntimeException("Logic error", ex);
			}
			// 複製先には独立したSetを持たせ、内容を写す
			Set<Integer> current = new HashSet<Integer>(this.keys);
			ret.keys = new HashSet<Integer>();
			ret.keys.clear();
			ret.keys.addAll(current);
			return ret;
		}
	}

	public static class FlickSet implements Cloneable {
		/**
		 * Key.NULL here makes taps fall back to hit-testing the clip.
		 */
		public Key defaultKey = Key.NULL;
		public List<FlickDef> flicks = new ArrayList<FlickDef>();

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}

		public FlickSet copy() {
			FlickSet ret;
			try {
				ret = (FlickSet)super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new RuntimeException("Logic error", ex);
			}

			// 複製先には独立したListを持たせ、定義の複製を入れる
			ret.flicks = new ArrayList<FlickDef>();
			List<FlickDef> copies = new ArrayList<FlickDef>();
			for (FlickDef def : this.flicks) {
				copies.add(def.copy());
			}
			ret.flicks.clear();
			ret.flicks.addAll(copies);
			return ret;
		}

	}

	public static class FlickDef implements Cloneable {

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}

		public FlickDef copy() {
			try {
				return (FlickDef)super.clone();
			} catch (CloneNotSupportedException ex) {
				throw new RuntimeException("Logic error", ex);
			}
		}

		public Key key;
		public float begin;
		public float end;

		@Override
		public String toString() {
			return "FlickDef [begin=" + this.begin + ", end=" + this.end + ", "
					+ (key != null ? "key=" + key : "") + "]";
		}
		/**
		 * Angles match in [begin, end); a negative begin also matches the range shifted by 360, so
		 * begin -30 and end 30 accept 350 because 330 ≤ 350 < 390.
		 */
		public boolean contains(float degree) {
			return this.begin <= degree && degree < this.end ||
				   this.begin < 0 &&
					   this.begin + 360 <= degree && degree < this.end + 360;
		}
	}

	// --------------------------------------------------------------------------

	public TextLayout text = new TextLayout();

	public BufferSize buffer = new BufferSize();

	public ActionHandler frame = null;

	public StringResolver clipState = null;

	public boolean loop;

	/** キーの押下状態です。 */
	public PressedKeys pressed = new PressedKeys();

	/**
	 * When true, runFrames draws every frame it steps through instead of only the last one.
	 */
	public boolean antialias;

	public ActionCallback listener = null;

	/** 0より大きい場合、フレームレートとして使われます。 */
	public short threshold;

	/**
	 * resolveEvent uses defaultKey for every TAP when it is not Key.NULL, and for FLICK events
	 * checks the flicks list in order.
	 */
	public FlickSet flick = new FlickSet();

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	public TouchConfig copy() {
		TouchConfig ret;
		try {
			// Only flick, buffer, text and pressed are duplicated; frame, clipState and listener
			// remain shared references, and the primitive fields are copied by Object.clone.
			ret = (TouchConfig)super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException("Logic error", ex);
		}

		// 複製先に新しい複製を持たせ、複製元は元のオブジェクトを保持する
		ret.flick = this.flick.copy();
		ret.buffer = this.buffer.copy();
		ret.text = this.text.copy();
		ret.pressed = this.pressed.copy();
		return ret;
	}
}
