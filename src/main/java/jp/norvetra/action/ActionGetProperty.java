/*
 * Reads a movie clip property. It pops a property index and a target path, resolves the target
 * relative to the frame's clip, and pushes the value. Position is floored to a 1/50 step. Width
 * and height come from the clip bounds. The target property yields the clip's absolute name.
 * Remaining properties are pushed from the clip state unchanged. Exactly one value is pushed in
 * every branch.
 */
package jp.norvetra.action;

import jp.telravan.Logger;
import jp.telravan.player.script.ActionFrame;
import jp.b.a.swf.Bounds;
import jp.b.a.render.MovieClip;
import jp.b.a.render.RenderContext;
import jp.b.a.render.MovieClip.ClipState.PropertyName;
import jp.telravan.value.Value;
import jp.telravan.value.ValueStack;

public class ActionGetProperty extends BaseAction {
    public static final ActionGetProperty INSTANCE = new ActionGetProperty();
    private static final Logger LOG = new Logger();

    private ActionGetProperty() {

    }

    @Override
    public void execute(RenderContext context, ActionFrame tag, ValueStack stack) {
        final int idx = (int) stack.popNumber();
        final String name = stack.popText(context);

        final MovieClip clip = context.engine.actionRunner.resolveTarget(context, tag.target, name);
        final PropertyName pn = PropertyName.fromIndex(idx);
        // A missing or root target pushes the raw index back instead of a property value, so the
        // stack still gets one result.
        if (clip == null || clip.isRoot) {
            LOG.logError("[GetProperty] target movie clip missing: " + name + ":" + pn + ", " + tag.target);
            stack.pushNumber(idx);
        } else if (pn == null) {
            // An index with no matching property name pushes 0.
            LOG.logError("[GetProperty] unhandled property id[" + idx + "]: " + name + ":" + pn);
            stack.pushNumber(0);
        } else {
            switch (pn) {
                case _x:
                case _y:
                    // 1/50単位で切り捨てる
                    final double v1 = clip.state.getPropertyValue(pn);
                    // Example: 12.345 * 50 = 617.25, floored to 617, divided by 50 gives 12.34.
                    final double d1 = Math.floor(v1 * 50) / 50.0;
                    stack.pushNumber(d1);
                    break;
                case _width: {
                    final Bounds r = clip.getBounds(context);
                    // The span is divided by 20, so xMin 0 and xMax 200 push 10.
                    final double v2 = (r.xMax - r.xMin) / 20;
                    stack.pushNumber(v2);
                    break;
                }
                case _height: {
                    final Bounds r = clip.getBounds(context);
                    final double v2 = (r.yMax - r.yMin) / 20;
                    stack.pushNumber(v2);
                    break;
                }
                case _target:
                    // A clip without a parent is reported as "/".
                    if (clip.parent != null) {
                        stack.pushString(clip.absoluteName);
                    } else {
                        stack.pushString("/");
                    }
                    break;
                default:
                    final Value obj = clip.state.getPropertyObject(pn);
                    stack.pushValue(obj);
            }
        }
    }

}
