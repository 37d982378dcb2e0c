package tasks;

import java.util.concurrent.Executor;

/**
 * A listener that runs its callback on the given Executor.
 */
class ExecutorListener<TResult> implements OnCompleteListener<TResult>
{

	/**
	 * A lock that controls access to listener
	 */
	private final Object lock = new Object();
	private final Executor executor;
	private TaskCallback<TResult> listener;

	public ExecutorListener(Executor executor, TaskCallback<TResult> listener) {
		this.executor = executor;
		this.listener = listener;
	}

	@Override
	public void onComplete(final Task<TResult> task) {
		synchronized (lock) {
			if (listener == null) {
				return;
			}
		}
		// The callback runs on the executor, not the completing thread. The lock is held while it
		// runs, so callbacks through one listener never overlap.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (listener != null) {
						listener.onComplete(task);
					}
				}
			}
		});
	}
}
