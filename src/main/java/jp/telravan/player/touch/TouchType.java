package jp.telravan.player.touch;

/**
 * タッチの種類
 * 
 */
public enum TouchType {
	/** タッチ */
	DOWN,
	/** 領域内タップ */
	TAP,
	/** 領域内フリック */
	FLICK,
	/** (分離) ボタン操作 */
	PRESS_KEY,
}
