/*
 * Action that reports a size through getSize and accepts an int value through setValue.
 */
package jp.norvetra.action;

public interface SizedAction extends Action {
	int getSize();

	void setValue(int value);
}
