package jp.adtrack.base.lib.common.util;

import android.os.AsyncTask;

/**
 * Stand-in for the ad SDK core's task executor (jp.adtrack.base.lib.common.util.TaskExecutor),
 * which no registry serves: it starts the given task on the thread pool, so several tasks run side by side.
 */
public class TaskExecutor {

	public TaskExecutor() {
	}

	@SuppressWarnings("unchecked")
	public static void execute(AsyncTask task, Object[] params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
