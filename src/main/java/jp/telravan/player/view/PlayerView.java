/*
 * Surface view that plays a SwfCharacter through a Player on its own thread. start waits until
 * onLayout reports a nonzero size, then startPlayback stops any current run, builds a
 * RenderContext from the view size and launches the loop. The loop advances frames until the
 * player reports the end or throws, then posts back to the view's Handler to stop and notify the
 * listener. pause and resume join the thread and shift the clock so paused time is skipped. Touch
 * and key events reach the player's touchHandler only while a renderer exists.
 */
package jp.telravan.player.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import jp.b.a.render.AndroidRenderer;
import jp.b.a.render.RenderContext;
import jp.b.a.swf.SwfCharacter;
import jp.telravan.Callback;
import jp.telravan.Player;
import jp.telravan.TouchConfig;
import jp.telravan.parse.SwfParser;

/**
 * SurfaceViewをextendsするplayer
 * 
 */
public class PlayerView extends SurfaceView implements View.OnKeyListener,
		View.OnTouchListener, Runnable {

	private Handler handler;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Read only when a RenderContext is built, so a new color applies from the next start.
	 */
	private int backgroundColor = Color.TRANSPARENT;
	
	private SurfaceHolder surfaceHolder;
	private RenderContext renderer;
	private Player player;
	/**
	 * Written on the UI thread and by the loop thread itself, and read by the loop on each pass,
	 * so it is volatile.
	 */
	volatile boolean running;
	private Thread thread;
	private SwfParser swfParser;
	private boolean surfaceSized;
	private Callback listener;
	/**
	 * Holds the latest start request made before the view had a size.
	 */
	private PendingStart pendingStart;

	public PlayerView(Context context) {
		super(context);
		init();
	}

	private void init() {
		handler = new Handler();
		surfaceHolder = getHolder();
		surfaceHolder.setFormat(PixelFormat.RGBA_8888);
		player = new Player(new AndroidRenderer(surfaceHolder));
		swfParser = new SwfParser(player);
		setOnTouchListener(this);
		setOnKeyListener(this);
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}
	
	public SwfParser getSWFParser() {
		return this.swfParser;
	}

	/**
	 * 停止もしくは正常終了時のイベントリスナ登録
	 */
	public void setPlayStateListener(Callback listener) {
		this.listener = listener;
	}

	/**
	 * リスナ破棄
	 */
	public void clearListener() {
		this.listener = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		int height = bottom - top;
		// The pending start runs only after viewWidth and viewHeight are updated, so the
		// RenderContext gets the real size.
		if ((width > 0) && (height > 0)) {
			surfaceSized = true;
			// update screen size
			viewWidth = width;
			viewHeight = height;
			if (pendingStart != null) {
				pendingStart.startDeferred();
				pendingStart = null;
			}
		}
	}

	public void start(final SwfCharacter character, final TouchConfig cfg) {
		// Clearing first keeps only the most recent request.
		pendingStart = null;
		if (!surfaceSized) {
			pendingStart = new PendingStart(character, cfg);
		} else {
			startPlayback(character, cfg);
		}
	}

	/**
	 * 現在の再生を停止してから再生を開始する
	 * 
	 * @param character
	 * @param cfg
	 */
	private void startPlayback(final SwfCharacter character, final TouchConfig cfg) {
		// Stopping first joins the old thread and flushes its renderer before a new one replaces
		// it.
		stop();
		renderer = new RenderContext(player, cfg, character, viewWidth, viewHeight, backgroundColor);
		player.initLoop(renderer);
		startThread();
	}

	/**
	 * レンダリング状態であれば配信中
	 */
	public boolean isPlaying() {
		// True from startPlayback until stop; pause keeps the renderer, so a paused view still
		// counts as playing.
		return this.renderer != null;
	}

	private void startThread() {
		new StringBuilder().append("running=").append(running);
		// Guards against starting a second loop thread.
		if (!running) {
			running = true;
			new StringBuilder().append("running=").append(running);
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * スレッドを再開する
	 */
	public void resume() {
		if (isPlaying()) {
			// elapsedTime holds the wall-clock time of the pause; paused at 10000 and resumed at
			// 13000, lastUpdateTime moves forward by 3000, and the reset to 0 stops a second
			// resume from shifting it again.
			if (renderer.elapsedTime > 0) {
				renderer.lastUpdateTime += System.currentTimeMillis() - renderer.elapsedTime;
				renderer.elapsedTime = 0;
			}
			startThread();
		}
	}
	
	/**
	 * スレッドを停止して再生を一時停止する
	 */
	public void pause() {
		new StringBuilder().append("pause(): running=").append(running);
		if (isPlaying()) {
			running = false;
			new StringBuilder().append("running=").append(running);
			if (thread != null) {
				// Keeps joining through interrupts until the loop thread has ended.
				while (true) {
					try {
						thread.join();
						break;
					} catch (InterruptedException e) {
					}
				}
				thread = null;
			}
			renderer.elapsedTime = System.currentTimeMillis();
		}
	}

	/**
	 * 再生を停止する
	 */
	public void stop() {
		new StringBuilder().append("stop(): running=").append(running);
		if (isPlaying()) {
			running = false;
			new StringBuilder().append("running=").append(running);
			if (thread != null) {
				while (true) {
					try {
						thread.join();
						break;
					} catch (InterruptedException e) {
					}
				}
				thread = null;
			}
			// Nulling the renderer makes isPlaying false and turns touch and key input off.
			renderer.flushRenderer();
			renderer = null;
		}
	}

	public void run() {
		new StringBuilder().append("run(): running=").append(running);
		while (running) {
			// Loops without advancing until the surface is valid.
			if (!surfaceHolder.getSurface().isValid()) {
				continue;
			}
			try {
				// フリック再生の場合
				if (renderer.options.pressed.flick) {
					if (!player.advanceNext(renderer)) {
						continue;
					}
				} else {
					if (!player.advanceIfDue(renderer)) {
						continue;
					}
				}
				// The posted task compares the current renderer with the captured one, so a finish
				// or error from an old run cannot stop a playback started later.
				running = false;
				final RenderContext finishedRenderer = renderer;
				handler.post(new Runnable() {
					public void run() {
						if (renderer == finishedRenderer) {
							onFinished();
						}
					}
				});
				break;
			} catch (final Throwable error) {
				running = false;
				final RenderContext failedRenderer = renderer;
				handler.post(new Runnable() {
					public void run() {
						if (renderer == failedRenderer) {
							onError(error);
						}
					}
				});
				break;
			}
		}
	}

	/**
	 * 再生終了時に使う
	 */
	public void onFinished() {
		// Runs on the Handler's thread; the loop has already exited, so stop's join returns at
		// once.
		stop();
		if (listener != null) {
			listener.onComplete();
		}
	}

	/**
	 * 例外発生時に使う
	 */
	public void onError(final Throwable error) {
		stop();
		if (listener != null) {
			listener.onError(error);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		if (isPlaying()) {
			int screenX = Math.round(event.getX());
			int screenY = Math.round(event.getY());
			player.touchHandler.updatePosition(screenX, screenY);
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					player.touchHandler.beginTouch(screenX, screenY);
					// In loop mode a press also ends the touch at once, acting as a full tap;
					// otherwise the touch ends on release. Other actions only update the position
					// and return false.
					if (renderer.options.loop) {
						player.touchHandler.endTouch(screenX, screenY);
					}
					handled = true;
					break;
				case MotionEvent.ACTION_UP:
					if (!renderer.options.loop) {
						player.touchHandler.endTouch(screenX, screenY);
					}
					handled = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					player.touchHandler.resetStart();
					handled = true;
					break;
			}
		}
		return handled;
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		boolean handled = false;
		if (isPlaying()) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// Keys act on release and pass the key's Unicode character, cast to char.
				player.touchHandler.pressKey((char) event.getUnicodeChar());
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Keeps the character and config of a start made before layout until startDeferred runs them.
	 */
	private class PendingStart {

		private SwfCharacter pendingShape;
		private TouchConfig pendingListener;

		private PendingStart(final SwfCharacter shape, final TouchConfig listener) {
			pendingShape = shape;
			pendingListener = listener;
		}

		private void startDeferred() {
			startPlayback(pendingShape, pendingListener);
		}
	}
}
