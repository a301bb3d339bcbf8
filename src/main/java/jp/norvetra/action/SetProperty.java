/*
 * Writes one property of a clip. It pops a value, a property index and a target path, then
 * resolves the target from the running clip. A missing or root target is rejected, and so is a NaN
 * value for any property except _name. Valid writes are dispatched by property. The popped value
 * is given back to the bitmap cache in the finally block unless setProperty has taken it, which
 * the code marks by nulling value.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.b.a.render.MovieClip;
import jp.b.a.render.RenderContext;
import jp.b.a.render.MovieClip.ClipState.PropertyName;
import jp.telravan.player.script.ActionFrame;
import jp.b.a.swf.Bounds;
import jp.telravan.value.Value;
import jp.telravan.value.ValueStack;

/**
 * SetProperty bytecode.
 */
public class SetProperty extends BaseAction {
	public final static SetProperty INSTANCE = new SetProperty();
	private final static Logger log = new Logger();

	private SetProperty() {}

	@Override
	public void execute(final RenderContext context, final ActionFrame f, final ValueStack v) {
		// Pop order is the value (top), then the property index, then the target path.
		Value value = v.popValue();
		final int index = (int)v.popNumber();
		final String targetName = v.popText(context);

		final MovieClip target = context.engine.actionRunner.resolveTarget(context, f.target, targetName);
		final PropertyName property = PropertyName.fromIndex(index);
		try {
			// A root clip is rejected just like an unresolved one, and the value is still given
			// back by the finally block.
			if (target == null || target.isRoot) {
				log.logError("[SetProperty] target movie clip missing: " + targetName + ":" + property + " = " + value + ", " + f.target);
				return;
			}

			// value check
			if (property != PropertyName._name) {
				// _name property is special case. all value valid.
				if(Double.isNaN(value.toNumber())) {
					// The value is given back here and nulled, so the finally block does not give
					// it back a second time.
					context.bitmapCache.give(value);
					value = null;
					log.logError("[SetProperty] bad property value:" + value + " at " + property + ". ignored");
					return;
				}
			}

			switch (property) {
			case _x:
			case _y:
			case _alpha:
				// Position, alpha, scale, rotation and size writes all mark the clip locked.
				target.locked = true;
				target.setProperty(context, property, value);
				// not released below
				value = null;
				break;
			// Scale and rotation are passed as floats, so the value stays owned here and is given
			// back in finally.
			case _xscale:
				target.locked = true;
				target.setXScale((float)value.toNumber());
				break;
			case _yscale:
				target.locked = true;
				target.setYScale((float)value.toNumber());
				break;
			case _rotation:
				target.locked = true;
				target.setRotation((float)value.toNumber());
				break;
			case _highquality:
			case _focusrect:
			case _visible:
				final float number = (float)value.toNumber();
				// Only 0 or 1 is accepted; for example 2 is logged, and the value is given back in
				// finally.
				if (number != 0 && number != 1) {
					log.logError("[SetProperty] bad property value:" + value + " at " + property + ". ignored");
				} else {
					target.setProperty(context, property, value);
					// Nulled only after setProperty took the value, so finally leaves it alone.
					value = null;
				}
				break;
			case _width:
			case _height:
				// Empty text leaves the size and the lock unchanged.
				if (!value.toText(context).equals("")) {
					final Bounds bounds = target.getBounds(context);

					if(property == PropertyName._height) {
						// The unscaled height is the bounds extent divided by 20 and then by the
						// current yScale. For example, an extent of 2000 gives 100; a yScale of 2
						// makes it 50, and a requested 200 sets yScale to 4.
						float original = (bounds.yMax - bounds.yMin) / 20;
						float current = target.state.yScale;
						// A zero scale skips the division, and a zero size becomes 1, so the later
						// division is always defined.
						if (current != 0) original *= 1.0f / current;
						if (original == 0) original = 1.0f;
						target.setYScale((float)value.toNumber() / original);
					} else {
						float original = (bounds.xMax - bounds.xMin) / 20;
						float current = target.state.xScale;
						// Unlike the height branch, the width branch divides by the absolute
						// xScale.
						if (current != 0) original *= 1.0f / Math.abs(current);
						if (original == 0) original = 1.0f;
						target.setXScale((float)value.toNumber() / original);
					}

					target.locked = true;
				}
				break;
			// These properties are only reported as write attempts, and the value is given back in
			// finally.
			case _currentframe:
			case _totalframes:
			case _target:
				log.logError("[SetProperty] try to write property value:" + value + " at " + property + ". ignored");
				break;
			case _name:
				log.logError("[SetProperty] _name selected:" + value + " at " + property + ". unsupported!!!!");
				break;
			default:
				// Any other property throws; the finally block still gives the value back first.
				throw new RuntimeException("[SetProperty] unsupported(by flash lite) property value:" + value + " at " + property + "(" + index + ")");
			}
		} finally {
			if(value != null) {
				context.bitmapCache.give(value);
			}
		}
	}
}
