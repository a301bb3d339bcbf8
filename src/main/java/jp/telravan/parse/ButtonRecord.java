/*
 * Holds in final fields one part of a button: which character id is drawn, at what depth, with
 * which matrix and color transform, and in which of the button's states it shows.
 */
package jp.telravan.parse;

import java.util.Set;

import jp.b.a.swf.ButtonState;
import jp.b.a.swf.SwfColorTransform;
import jp.b.a.swf.SwfMatrix;

/**
 * A BUTTONRECORD: a character placed in some of the button's states.
 */
public class ButtonRecord {
	public final int characterId;
	public final int depth;
	public final SwfMatrix matrix;
	public final SwfColorTransform colorTransform;
	public final Set<ButtonState> states;

	public ButtonRecord(int characterId, int depth, SwfMatrix matrix,
			SwfColorTransform colorTransform, Set<ButtonState> states) {
		this.characterId = characterId;
		this.depth = depth;
		this.matrix = matrix;
		this.colorTransform = colorTransform;
		this.states = states;
	}
}
