package jp.norvetra.action;

/**
 * Base class for Action
 */
public abstract class BaseAction implements Action {
	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
