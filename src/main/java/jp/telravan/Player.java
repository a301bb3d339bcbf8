/*
 * Drives playback of a SWF display list frame by frame. initLoop picks the frame rate and
 * resetTimer restarts the clock. advanceIfDue turns elapsed time into a target frame and calls
 * runFrames. runFrames steps playing clips through gotoFrame, runs queued actions via drainQueue,
 * routes touch events to the key handlers of visible layers, and renders. Once ctx.dirty is
 * cleared, either during action processing or when no clip keeps playing, frames stop advancing
 * until something sets dirty again, as resetTimer does.
 */
package jp.telravan;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.telravan.parse.SwfParser;
import jp.b.a.render.DisplayListRenderer;
import jp.b.a.render.MovieClip;
import jp.b.a.render.PlaceObject;
import jp.b.a.render.Placement;
import jp.b.a.render.RenderContext;
import jp.b.a.render.Renderer;
import jp.telravan.player.script.ClipActions;
import jp.norvetra.action.Action;
import jp.telravan.shape.DisplayTag;
import jp.b.a.swf.SwfPlaceObject;
import jp.telravan.player.touch.TouchEvent;
import jp.telravan.player.touch.TouchEventQueue;

/**
 * SWFの表示リストを扱い、フレームの進行・タッチイベント・アクションの処理を行う。
 */
public class Player {
	private static final Logger logger = new Logger();

	public final SwfParser loader = new SwfParser(this);
	public final DisplayListRenderer dictionary;
	public final ClipActions actionRunner;
	public final TouchEventQueue touchHandler;
	public final Renderer renderer;

	public Player(Renderer renderer) {
		this.dictionary = new DisplayListRenderer();
		this.actionRunner = new ClipActions();
		this.touchHandler = new TouchEventQueue();
		this.renderer = renderer;
	};

	/**
	 * ループを開始する準備(フレームレートの決定とタイマーの初期化)
	 */
	public void initLoop(RenderContext ctx) {
		// A positive threshold from the options becomes the frame rate kept in ctx.flags;
		// otherwise the rate comes from the display data's format value.
		if (ctx.options.threshold > 0) {
			ctx.flags = ctx.options.threshold;	//optionsの値があれば,FPS値を優先
		} else {
			ctx.flags = ctx.displayData.format;
		}
		resetTimer(ctx);
	}

	/**
	 * タイマーを初期化し、ループ処理を再開できる状態にする
	 */
	public void resetTimer(RenderContext ctx) {
		// Restarting the clock at the current time makes advanceIfDue count due frames from here;
		// dirty is set so the loop runs again.
		ctx.frameEndTime = ctx.frameStartTime = System.currentTimeMillis();
		ctx.lastUpdateTime = 0;
		ctx.elapsedTime = 0;
		touchHandler.releaseEvents();
		ctx.dirty = true;
	}

	/**
	 * 経過時間とフレームレートから進めるべきフレームを求め、必要ならフレームを進める。
	 */
	public boolean advanceIfDue(RenderContext ctx) {
		boolean isHeartBeat = false;
		if (ctx.dirty) {
			long now = System.currentTimeMillis();
			// Frames due so far plus one, because frames are numbered from 1. Example: at 24 fps
			// with 500 ms elapsed, 500*24/1000+1 = 13, so runFrames runs up to but not including
			// frame 13.
			final int nextFrameId = (int)((now - ctx.lastUpdateTime - ctx.frameStartTime) * ctx.flags / 1000 + 1);
        	if (nextFrameId > ctx.frameId) {
				isHeartBeat = runFrames(ctx, nextFrameId);
				ctx.frameEndTime = now;
			}
		}
		return isHeartBeat;
	}

	/**
	 * 次の1フレームだけ進める
	 */
	public boolean advanceNext(RenderContext ctx) {
		if(!ctx.dirty) return true;
		return runFrames(ctx, ctx.frameId + 1);
	}

	/**
	 * 現在のフレームからtoFrameIdの直前までフレームを進め、アクション・タッチイベントを処理して描画する。
	 * 更新が止まった場合はtrueを返す。
	 */
	public boolean runFrames(RenderContext ctx, final int toFrameId) {
		// Returns true when updating stops and false when every requested frame ran with updating
		// still active.
		logger.logInfo("run(" + ctx.frameId + ", " + toFrameId + ")");
		ctx.updateDrag();
        touchHandler.drainEvents(ctx.pendingMasks);

        // The finally block always recycles leftover events and increments ctx.frameId, even on an
        // early return, so frameId ends one past the last frame handled.
        for (int f = ctx.frameId; f < toFrameId; f++) {
    		logger.logInfo("run [" + f + "/" + (ctx.displayData.lineStyle.currentId - 1) + "]");
    		try {
    			ctx.activeIds.clear();

    			// 再生中のムービークリップを次のフレームへ進める
    			boolean dirtyFrame = false;
    			// Each playing clip advances one frame, wrapping from its last frame back to 1;
    			// dirtyFrame stays true if any clip is still playing afterwards, which keeps the
    			// loop going.
    			for(int i1 = ctx.pendingLayers.size() - 1; i1 >= 0; i1--) {
    				MovieClip mc = ctx.pendingLayers.get(i1);

    				if(mc.isDeleted) {
    					logger.logInfo("deleted button. why called? " + mc);
    				} else if(mc.playing) {
    					MovieClip mcattach = mc;
    					gotoFrame(ctx, mcattach, mcattach.state.currentFrame >= mcattach.state.totalFrames ? 1 : mcattach.state.currentFrame + 1, false);

    					if(mcattach.playing) dirtyFrame = true;
    				}
    			}

    			if(ctx.rootLayer == null) {
    				logger.logInfo("creating");
					ctx.initRootLayer();
					logger.logInfo("created");
					dirtyFrame = true;
				}

    			// Frame actions run before touch dispatch; if they clear ctx.dirty, the run stops
    			// at once with true.
    			drainQueue(ctx);
    			if (!ctx.dirty) return true;

    			if (dirtyFrame) {
    				// 自身と祖先がすべて表示されているレイヤーを集める
    				ctx.detachedLayers.clear();
    				// The walk climbs parents while each one is displayed; reaching null means the
    				// layer and all its ancestors are shown, and only such layers receive touches.
    				for(int i = ctx.layers.size() - 1; i >= 0; i--) {
    					MovieClip layer = ctx.layers.get(i);
    					if(layer.isDeleted) {
    						continue;
    					}
    					MovieClip mc = layer;
    					while(mc != null && mc.isDisplayed()) {
    						mc = mc.parent;
    					}
    					if(mc == null) ctx.detachedLayers.add(layer);
    				}

    				// タッチイベントを最初に反応したレイヤーのアクションへ振り分ける
    				boolean invisiblePressed = false;
    				// Events are tried in queue order; the first layer whose keyHandlers hold a
    				// handler for the resolved key has it queued on its parent clip and ends
    				// dispatch. The finally block removes and recycles each event it examines.
    				Iterator<TouchEvent> events = ctx.pendingMasks.iterator();
    				outer1:
    				while (events.hasNext()) {
    					final TouchEvent e = events.next();
    					try {
    						for(MovieClip layer : ctx.detachedLayers) {
    							Key key = resolveEvent(ctx, layer, e);
    							Action[] handler = layer.keyHandlers.get(key);

    							if(handler != null) {
    								ctx.commands.add(new ActionBag(layer.parent, handler));
    								invisiblePressed = true;
    								break outer1;
    							}
    						}
    					} finally {
    						events.remove();
    						touchHandler.recycleEvent(e);
    					}
    				}
    				if (invisiblePressed) {
    					for(TouchEvent e : ctx.pendingMasks)
    						touchHandler.recycleEvent(e);
    					ctx.pendingMasks.clear();
    				}

    				drainQueue(ctx);
    				if (!ctx.dirty) return true;
    			}

    			// Draws every frame when antialias is set, otherwise only the last frame of the
    			// requested range.
    			if (ctx.options.antialias || (f == toFrameId-1)) {
    				dictionary.render(ctx);
    				ctx.activeLayerIndex = f;
    			}
    			// When no clip is still playing, dirty is cleared and true is returned, so
    			// advanceIfDue does nothing until dirty is set again.
    			if (dirtyFrame) continue;

    			ctx.dirty = false;
    			return true;
    		} finally {
    			for(TouchEvent e : ctx.pendingMasks)
    				touchHandler.recycleEvent(e);
    			ctx.pendingMasks.clear();
    			ctx.frameId++;
    		}
        }
        return false;
	}

	/**
	 * DOWN gives key press inside the clip. TAP gives the configured default key, or key release
	 * inside the clip. FLICK gives the first flick range holding its angle, or release inside the
	 * clip. PRESS_KEY gives its own key, and a miss gives Key.NULL.
	 */
	private Key resolveEvent(RenderContext ctx, MovieClip mc, TouchEvent te) {
	    switch (te.type) {
	    case DOWN: {
	        boolean containsPoint = dictionary.containsPoint(mc, ctx.transformPoint(te.position));
	        return containsPoint ? Key.VK_KEY_PRESS : Key.NULL;
	    }
	    case TAP: {
	    	if (ctx.options.flick.defaultKey != Key.NULL) {
	    		return ctx.options.flick.defaultKey;
	    	}
    		boolean containsPoint = dictionary.containsPoint(mc, ctx.transformPoint(te.position));
    		return containsPoint ? Key.VK_KEY_RELEASE : Key.NULL;
	    }
	    case FLICK: {
	    	for (TouchConfig.FlickDef record : ctx.options.flick.flicks) {
		    	if (record.contains(te.flickDegree)) {
		    		return record.key;
		    	}
	    	}
    		boolean containsPoint = dictionary.containsPoint(mc, ctx.transformPoint(te.position));
    		return containsPoint ? Key.VK_KEY_RELEASE : Key.NULL;
	    }
	    case PRESS_KEY: {
	        return te.key;
	    }
	    default:  {
            throw new IllegalArgumentException("Unknown TouchEvent type: " + te.type);
	    }
	    }
	}

	/**
	 * Takes queuedCommands before commands until both are empty, so actions that enqueue more are
	 * handled in the same loop; bags whose clip uniqueID is in ctx.activeIds are dropped without
	 * running.
	 */
	private void drainQueue(RenderContext ctx) {
		while(!ctx.queuedCommands.isEmpty() || !ctx.commands.isEmpty()) {
			ActionBag action;
			if(!ctx.queuedCommands.isEmpty()){
				action = ctx.queuedCommands.removeFirst();
			} else {
				action = ctx.commands.removeFirst();
			}
			if(!ctx.activeIds.contains(action.clip.uniqueID)){
				actionRunner.runActions(ctx, action.clip, action.actions);
			}
		}
	}

	/**
	 * 指定フレームへ移動し、そのフレームのアクションと配置オブジェクトを更新する。
	 */
	public void gotoFrame(RenderContext ctx, MovieClip mc, int toFrame, boolean playNow) {
		boolean evaluateActions = true;
		// 範囲外の場合は妥当な値に置き換えて実行を継続
		if (toFrame < 1) {
			logger.logInfo("[gotoFrame] illegal toFrame: " + toFrame + " detected. fix it to 1: mc=" + mc);
			toFrame = 1;
		}
		// Example: frame 12 on a 10-frame clip goes to frame 10 without running its actions, while
		// frame 0 becomes frame 1 with actions.
		if (toFrame > mc.state.totalFrames) {
			logger.logInfo("[gotoFrame] illegal toFrame: " + toFrame + " detected. fix it to last frame(" + mc.state.totalFrames + ") and will not run action: mc=" + mc);
			toFrame = mc.state.totalFrames;
			evaluateActions = false;
		}

		int fromFrame = mc.state.currentFrame;
		// A deleted clip, or a jump to the current frame, changes nothing.
		if (mc.isDeleted || fromFrame == toFrame) return;

		mc.state.currentFrame = toFrame;

		if(mc.labels == null)
			return;

		if (evaluateActions) {
			// With playNow the frame's action lists go to queuedCommands, which drainQueue runs
			// ahead of ordinary commands.
			for(Action[] actions: mc.labels.getDrawLists(toFrame)){
				if (playNow) {
					ctx.queuedCommands.add(new ActionBag(mc, actions));
				} else {
					ctx.commands.add(new ActionBag(mc, actions));
				}
			}
		}

		SparseArray<FrameSpan> oldPlacements = mc.labels.getLayers(fromFrame);
		{
			// A placed depth is removed only when it has a span at the old frame that does not
			// cover the new frame; depths without an old span stay.
			List<Integer> depthsToRemove = new ArrayList<Integer>();
			for(int i = 0; i < mc.placeObjects.size(); i++) {
				int depth = mc.placeObjects.keyAt(i);
				FrameSpan span = oldPlacements.get(depth);
				if(span != null && !span.covers(toFrame)){
					depthsToRemove.add(depth);
				}
			}
			for(Integer depth : depthsToRemove){
				mc.removePlaceObject(depth);
			}
		}

		SparseArray<FrameSpan> newPlacements = mc.labels.getLayers(toFrame);
		for(int i = 0; i < newPlacements.size(); i++) {
			final int depth = newPlacements.keyAt(i);
			final FrameSpan rec = newPlacements.get(depth);
			final FrameSpan oldRec = oldPlacements.indexOfKey(depth) >= 0 ? oldPlacements.get(depth) : null;
			final SwfPlaceObject so = rec.target;

			// Objects are placed again only where the new target differs by reference from the old
			// one, so a target that lasts across both frames keeps its instance; each new record
			// takes the next ctx.layerCount serial.
			if(so != (oldRec != null ? oldRec.target : null)){
				PlaceObject newRecord = new PlaceObject(so);
				newRecord.attachment = new Placement(++ctx.layerCount, ctx.frameId);

				if(mc.placeObjects.indexOfKey(depth) >= 0){
					mc.replacePlaceObject(depth, newRecord);	// replace object
				} else {
					// True when entering the middle of a span, e.g. a span starting at 3 reached
					// by going to 7; a character missing from images is logged and its depth left
					// empty.
					boolean keepTransform = rec.startFrame != toFrame;
					DisplayTag sp = ctx.displayData.images.get(newRecord.characterId);
					if(sp == null){
						logger.logError("[gotoFrame] illegal define object (not found in dictionary): " + newRecord.characterId);
					} else {
						sp.place(mc, newRecord, keepTransform || playNow, ctx);
						mc.placeObjects.put(depth, newRecord);
					}
				}
			}
		}
	}
}
