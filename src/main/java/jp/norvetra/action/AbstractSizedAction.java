/*
 * Base for actions that carry a fixed size, set once in the constructor and reported by getSize,
 * plus an int value that callers write through setValue and read through getValue.
 */
package jp.norvetra.action;

/**
 * Action that has size
 */
public abstract class AbstractSizedAction implements SizedAction {
	/**
	 * Defaults to 0 until setValue is called.
	 */
	private int value;
	public final short size;

	public AbstractSizedAction(short size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public void setValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
