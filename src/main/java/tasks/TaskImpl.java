package tasks;

import java.util.concurrent.Executor;
import com.google.android.gms.common.internal.Preconditions;

/**
 * Implementation of Task, completed through TaskCompletionSource.
 */
final class TaskImpl<TResult> extends Task<TResult>
{
	/**
	 * Lock used to synchronize access.
	 */
	private final Object lock = new Object();
	/**
	 * A queue of listeners to notify on completion.
	 */
	private final ListenerQueue<TResult> queue = new ListenerQueue<>();
	/**
	 * Whether the task has reached a terminal state.
	 */
	private boolean complete;
	private TResult result;
	/**
	 * Any exception resulting from this Task
	 */
	private Exception exception;

	/**
	 * Throws an exception if the task has already reached a terminal state.
	 */
	private void checkNotComplete() {
		Preconditions.checkState(!complete, "Task is already complete");
	}

	/**
	 * Notifies listeners if the task has reached a terminal state.
	 */
	private void notifyIfComplete() {
		synchronized (lock) {
			if (!complete) {
				return;
			}
		}
		queue.drain(this);
	}

	@Override
	public Task<TResult> addOnCompleteListener(Executor executor, TaskCallback<TResult> onCompleteListener) {
		queue.enqueue(new ExecutorListener<TResult>(executor, onCompleteListener));
		// Drains at once if the task is already complete. Otherwise the listener waits for the
		// setter's drain.
		notifyIfComplete();
		return this;
	}

	@Override
	public Exception getException() {
		synchronized (lock) {
			return exception;
		}
	}

	@Override
	public boolean isComplete() {
		synchronized (this.lock) {
			// False for a failed task, although it has reached a terminal state.
			return this.complete && this.exception == null;
		}
	}

	public void setException(Exception e) {
		// A null exception would leave a failed task reporting success from isComplete.
		Preconditions.checkNotNull(e, "Exception must not be null");
		synchronized (lock) {
			checkNotComplete();
			complete = true;
			this.exception = e;
		}
		// Drained after the lock is released, so listener code never runs while holding it.
		queue.drain(this);
	}

	public void setResult(TResult result) {
		synchronized (lock) {
			checkNotComplete();
			complete = true;
			this.result = result;
		}
		queue.drain(this);
	}

	public boolean trySetException(Exception e) {
		Preconditions.checkNotNull(e, "Exception must not be null");
		synchronized (lock) {
			// A repeat completion returns false here instead of failing the state check.
			if (complete) {
				return false;
			}
			complete = true;
			this.exception = e;
		}
		queue.drain(this);
		return true;
	}
}
