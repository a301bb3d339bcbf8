package jp.telravan;

/**
 * Button event keys: the touch press/release events and the key codes of a
 * BUTTONCONDACTION's CondKeyPress (keypad characters and SWF special keys).
 */
public enum Key {
	NULL(0),
	VK_KEY_PRESS(-1),
	VK_KEY_RELEASE(-2),
	LEFT(1), RIGHT(2), HOME(3), END(4), INSERT(5), DELETE(6), BACKSPACE(8),
	ENTER(13), UP(14), DOWN(15), PAGE_UP(16), PAGE_DOWN(17), TAB(18), ESCAPE(19),
	SPACE(32), POUND('#'), STAR('*'),
	KEY_0('0'), KEY_1('1'), KEY_2('2'), KEY_3('3'), KEY_4('4'),
	KEY_5('5'), KEY_6('6'), KEY_7('7'), KEY_8('8'), KEY_9('9');

	public final int code;

	private Key(int code) {
		this.code = code;
	}

	/**
	 * @return the key of the given code, NULL for 0, or null for an unknown code
	 */
	public static Key fromChar(char c) {
		for (Key key : values()) {
			if (key.code == c) {
				return key;
			}
		}
		return null;
	}
}
