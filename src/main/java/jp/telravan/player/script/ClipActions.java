/*
 * Runs action lists against a clip and finds clips by slash paths. runActions pushes an
 * ActionFrame as the context listener and steps the frame's index through the array. resolveTarget
 * walks '/'-separated names from a clip, and removeSprite and resolveVariable both go through it,
 * reading the RenderContext's layers and its cached split strings.
 */
package jp.telravan.player.script;

import jp.b.a.render.MovieClip;
import jp.b.a.render.MovieClipAndName;
import jp.b.a.render.RenderContext;
import jp.norvetra.action.Action;
import jp.telravan.Logger;

public class ClipActions {

	private static final Logger log = new Logger();

	public void runActions(final RenderContext context, final MovieClip clip, final Action[] actions) {
		// The index is read from the frame on each pass, so an action that changes it moves
		// execution; the loop then adds one, and null slots are skipped.
		ActionFrame actionContext = new ActionFrame(clip, clip, 0);
		context.pushListener(actionContext);
		while (actionContext.index < actions.length) {
			if (actions[actionContext.index] != null) {
				actions[actionContext.index].execute(context, actionContext,
						context.textureCache);
			}
			actionContext.index++;
		}
		context.popListener();
	}

	public void removeSprite(final RenderContext context, final MovieClip from, final String name) {
		MovieClip clip = resolveTarget(context, from, name);
		MovieClip clipParent = (clip != null) ? clip.parent : null;
		if ((clipParent != null) && (clip != null)) {
			for (int i = 0; i < clipParent.placeObjects.size(); i++) {
				int depth = clipParent.placeObjects.keyAt(i);
				// Only depths from 16384 up are checked, and only a cloned clip is removed; a
				// match that is not cloned is just logged.
				if (depth < 16384) {
					continue;
				}
				MovieClip depthClip = clipParent.placeObjects.get(depth).attachment.owner;
				if (depthClip == clip) {
					if (depthClip.cloned) {
						clipParent.removePlaceObject(depth);
						return;
					}
					log.logInfo("[removeSprite] not cloned: " + depthClip + ", " + name);
				}
			}
		}
	}

	public MovieClipAndName resolveVariable(RenderContext context, final MovieClip from,
			final String name) {
		MovieClip current = from;
		MovieClip clip = current;
		if (clip.button) {
			log.logInfo("button detected at fromFS");
			clip = clip.parent;
		}
		String path = name;
		// For "/a/b:x" the clip comes from resolving "/a/b" against the original clip, not its
		// button parent, and the lookup uses "x"; with a second colon the whole name is kept.
		int seperator = name.indexOf(':');
		if (seperator >= 0) {
			String rest = name.substring(seperator + 1);
			if (rest.indexOf(':') >= 0) {
				// only one ":" is allowed
				log.logError("[getMovieClipAndTextFromSyntax] bad getvariable format: " + name);
			} else {
				clip = resolveTarget(context, current, name.substring(0, seperator));
				path = rest;
			}
		}
		return context.pathCache.obtain(clip, path);
	}

	/**
	 * An empty name gives the clip itself, or nullLayer for a root clip; "_level0" and a leading
	 * "/" start from the topmost parent; ".." climbs past button clips; a missing step returns
	 * null.
	 */
	public MovieClip resolveTarget(RenderContext context, MovieClip clip, String name) {
		boolean isRoot = false;
		if (clip.isRoot) {
			isRoot = true;
			clip = context.rootLayer;
		}
		if ("".equals(name)) {
			if (isRoot) {
				clip = context.nullLayer;
			}
		} else {
			if ("_level0".equals(name)) {
				while (clip.parent != null) {
					clip = clip.parent;
				}
			} else {
				String[] split = context.stringArrayCache.get(name);
				if (split == null) {
					split = name.split("/", -1);
					context.stringArrayCache.put(name, split);
				}
				int i;
				if ("".equals(split[0])) {
					while (clip.parent != null) {
						clip = clip.parent;
					}
					i = 1;
				} else {
					i = 0;
				}
				while (i < split.length) {
					String mc = split[i];
					if ("".equals(mc)) {
						// 空文字が出現したら無視
						i++;
						continue;
					}
					if ("..".equals(mc)) {
						if (clip.parent == null) {
							clip = null;
							break;
						}
						clip = clip.parent;
						while (clip.button) {
							clip = clip.parent;
						}
					} else {
						if (mc.charAt(0) == '.') {
							mc = mc.substring(1);
						}
						clip = clip.getChildByName(mc);
						if (clip == null) {
							break;
						}
					}
					i++;
				}
			}
		}
		return clip;
	}

}
