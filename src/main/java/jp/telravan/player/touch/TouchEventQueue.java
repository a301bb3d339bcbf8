/*
 * Turns raw touch and key input into pooled TouchEvent objects for a consumer. beginTouch records
 * the start point; endTouch compares the end point with it to make a tap or a flick, then clears
 * it. Producers append to pendingEvents under its lock. drainEvents sends the consumer's previous
 * events back to eventPool and moves all pending events into the consumer's list. touchPoint has
 * its own lock, while lastX and lastY are not synchronized.
 */
package jp.telravan.player.touch;

import java.util.LinkedList;

import jp.telravan.Key;
import jp.telravan.Point;

/**
 * タッチイベントキュー。
 * 
 */
public class TouchEventQueue {
	// 追従するタッチポイントの座標
	private Point touchPoint = new Point();

	/**
	 * NaN means no touch has begun. An endTouch without beginTouch fails the tap check, so it
	 * gives a flick whose angle is NaN.
	 */
	private float lastX = Float.NaN;
	private float lastY = Float.NaN;

	// 生成済みのタッチイベントリスト
	private final LinkedList<TouchEvent> pendingEvents = new LinkedList<TouchEvent>();

	// 再利用対象のタッチイベントリスト
	private final LinkedList<TouchEvent> eventPool = new LinkedList<TouchEvent>();

	/**
	 * タッチされた地点の位置を変更する。
	 * @param x
	 * @param y
	 */
	public void updatePosition(int x, int y) {
		synchronized(touchPoint) {
			touchPoint.x = x;
			touchPoint.y = y;
		}
	}

	/**
	 * タッチされた地点の位置を取得する。
	 * タッチされていない場合はnullを返す。
	 * @return
	 */
	public Point getPosition() {
		synchronized(touchPoint) {
			// Returns a copy so callers cannot change the shared point; returns null only when
			// both coordinates are NaN.
			if(Float.isNaN(touchPoint.x) && Float.isNaN(touchPoint.y)) {
				return null;
			} else {
				Point copy = new Point();
				copy.x = touchPoint.x;
				copy.y = touchPoint.y;
				return copy;
			}
		}
	}

	/**
	 * 画面がタッチされた際のイベントを追加する。
	 * @param x
	 * @param y
	 */
	public void beginTouch(int x, int y) {
		lastX = x;
		lastY = y;

		// タッチイベントの生成
		TouchEvent e = obtainEvent();
		e.setDown(x, y);

		// 最終的な回収先に詰む
		synchronized(pendingEvents) {
			pendingEvents.add(e);
		}
	}

	/**
	 * 画面が指でなぞられた場合のイベントを追加する。
	 * @param x
	 * @param y
	 */
	public void endTouch(int x, int y) {
		// タッチイベントの生成
		TouchEvent e = obtainEvent();

		// タップ範囲内のイベントであれば、通常のタップをみなす。
		if(isWithinTapRange(lastX, lastY, x, y)) {
			e.setTap(x, y);
		} else {
			float dx = x - lastX;
			float dy = y - lastY;
			float degree = computeFlickAngle(dx, dy);

			e.setFlick(degree, x, y);
		}

		// 最終的な回収先に詰む
		synchronized(pendingEvents) {
			pendingEvents.add(e);
		}

		// 次回のなぞり登録に備えて初期化
		lastX = Float.NaN;
		lastY = Float.NaN;
	}

	/**
	 * An endTouch that follows without beginTouch then gives a flick with a NaN angle.
	 */
	public void resetStart() {
		// 次回のなぞり登録に備えて初期化
		lastX = Float.NaN;
		lastY = Float.NaN;
	}

	/**
	 * フリック角度の計算を行う。
	 *   x'=x
	 *   y'=-y
	 * の式を満たすように変換をすることにより、x軸にy軸を可視側で時計回りに90度回転させる
	 * 変換を行うことによりy軸を逆元にすることにより、反時計回りに計算ができるようになる。
	 * 
	 * 変換後は、以下のように丁度１順時計回りさせたような結果を得ることができる。
	 * 
	 *         180
	 *          ^
 	 *          |
	 *  270 <== o == 90
	 *          |
	 *          v
	 *          0
	 * 
	 * @param deltaX
	 * @param deltaY
	 * @return
	 */
	float computeFlickAngle(float deltaX, float deltaY) {
		// コサインで角度を求める
		double cos = deltaX / Math.sqrt(deltaX * deltaX + deltaY * deltaY);

		// 反時計回りの角度を取得
		double acos = Math.acos(cos);
		// Traced: right (10,0) gives 0, then 90. Down (0,10) gives 90, then 180. Left (-10,0)
		// gives 180, then 270. Up (0,-10) gives 90, then 360-90=270, then 0. With y pointing down,
		// the result runs clockwise from up.
		double degree = acos / Math.PI * 180.0;

		// 時計回り
		if(deltaY < 0) {
			// y軸が正の側はy=0に対して線対称であると考えれば
			// 元の座標からの角度は以下でとれる。
			degree = 360 - degree;
		}

		// x軸が0度になるように角度を変更する。
		// 時計回りになるようにしたい。
		degree = (degree + 90) % 360;

		return (float)degree;
	}

	private boolean isWithinTapRange(float x1, float y1, int x2, int y2) {
		float deltaX = x2 - x1;
		float deltaY = y2 - y1;

		// タップ範囲はとりあえず適当に作成しておく
		if(Math.abs(deltaX) <= 5 && Math.abs(deltaY) <= 5) {
			return true;
		} else {
			return false;
		}
	}

	public void pressKey(char c) {
		// Characters for which Key.fromChar returns null produce no event.
		Key k = Key.fromChar(c);

		if(k != null) {
			TouchEvent e = obtainEvent();
			e.setPressKey(k);

			synchronized(pendingEvents) {
				pendingEvents.add(e);
			}
		}
	}

	/**
	 * Reuses the oldest pooled event if there is one, otherwise allocates a new one.
	 */
	private TouchEvent obtainEvent() {
		TouchEvent e = null;

		synchronized(eventPool) {
			if(eventPool.isEmpty()) {
				e = new TouchEvent();
			} else {
				e = eventPool.removeFirst();
			}
		}

		return e;
	}

	/**
	 * 不要なイベントは再利用キューに追加する。
	 * 
	 * @param event
	 */
	public void recycleEvent(TouchEvent event) {
		synchronized(eventPool) {
			eventPool.add(event);
		}
	}

	/**
	 * グローバルにためていたイベントをターゲット側に受け取る。
	 * イベントを読み込んだ後でないと、古いイベントは観測できない。
	 * 
	 * @param go
	 */
	public void drainEvents(LinkedList<TouchEvent> go) {
		// Events already in go return to the pool, so the consumer must not keep them past its
		// next drain. Locks are taken pendingEvents first, then eventPool, as in releaseEvents;
		// obtainEvent holds only eventPool.
		synchronized(pendingEvents) {
			// 古いイベントは再利用キューに戻す
			for(TouchEvent e : go) {
				recycleEvent(e);
			}
			// 受け取り先をクリア
			go.clear();

			// 最新のイベントを受け取る
			for(TouchEvent e : pendingEvents) {
				go.add(e);
			}

			// グローバルなイベントは一旦クリア(再利用キューには入れない)
			pendingEvents.clear();
		}
	}

	/**
	 * ポインタを離すなどの理由でconsumerがおらず、
	 * 寂れたイベントをすべて再利用キューに戻す。
	 */
	public void releaseEvents() {
		// Sends pending events that no consumer will drain straight back to the pool.
		synchronized(pendingEvents) {
			// 未処理のイベントは再利用キューに戻す
			for(TouchEvent e : pendingEvents) {
				recycleEvent(e);
			}
			pendingEvents.clear();
		}
	}
}
