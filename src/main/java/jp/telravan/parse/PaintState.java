/*
 * Immutable set of paint settings for drawing a shape. The two-argument constructor sets only
 * content and style, leaving pattern, stroke width, miter limit and effects null and dither false.
 * The boxed Floats let null mean unset.
 */
package jp.telravan.parse;

import jp.b.a.render.Edge;

/**
 * Shape描画時の状態を保持しておくためのクラス。
 * 
 */
public class PaintState {
	/** 描画対象のコンテンツ */
	public final Object content;
	/** 塗りと線の種別 */
	public final Style style;
	
	public final Object pattern;
	public final boolean dither;

	public final Float strokeWidth;
	public final Float miterLimit;
	public final Edge effects;
	
	public enum Style {
		STROKE,
		FILL,
		FILL_AND_STROKE,
	}
	
	public PaintState(Object content, Style style) {
		this(content, style, null, false, null, null, null);
	}

	public PaintState(Object content, Style style, Object pattern,
			boolean dither, Float strokeWidth, Float miterLimit, Edge effects) {
		super();
		this.content = content;
		this.style = style;
		this.pattern = pattern;
		this.dither = dither;
		this.strokeWidth = strokeWidth;
		this.miterLimit = miterLimit;
		this.effects = effects;
	}
}
