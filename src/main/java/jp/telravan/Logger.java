/*
 * Builds a log line prefixed with the calling class's simple name, method and line number, only
 * while the enabled flag is false, and the built string is then discarded.
 */
package jp.telravan;

/**
 * 呼び出し元の位置を先頭に付けたログメッセージを組み立てる。組み立てたメッセージはどこにも出力されない。
 */
public class Logger {
	private boolean enabled = false;

	public Logger() {
		this(false);
	}

	/**
	 * Returns true when the flag is false, which is the same condition under which the log methods
	 * build a message.
	 */
	public boolean isEnabled() {
		return !this.enabled;
	}

	public Logger(boolean enabled) {
		this.enabled = enabled;
	}

	public void logError(String message) {
		if (!this.enabled) {
			String log = this.callerPrefix() + message;
		}
	}

	public void logErrorWithCause(String message, Throwable cause) {
		if (!this.enabled) {
			String log = this.callerPrefix() + message;
		}
	}

	public void logInfo(String message) {
		if (!this.enabled) {
			String log = this.callerPrefix() + message;
		}
	}

	public void logInfoWithCause(String message, Throwable cause) {
		if (!this.enabled) {
			String log = this.callerPrefix() + message;
		}
	}

	public void logDebug(String message) {
		if (!this.enabled) {
			String log = this.callerPrefix() + message;
		}
	}

	private String callerPrefix() {
		final StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
		String className = caller.getClassName();
		final int lastDot = className.lastIndexOf('.');
		if (lastDot >= 0) {
			className = className.substring(lastDot + 1);
		}
		return className + "#" + caller.getMethodName() + "(" + caller.getLineNumber() + "): ";
	}
}
