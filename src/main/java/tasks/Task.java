package tasks;

import java.util.concurrent.Executor;

/**
 * Read side of an asynchronous result, completed by the setters of TaskCompletionSource.
 */
public abstract class Task<TResult>
{
	/**
	 * Adds a listener of task completion, using the specified executor to notify the listener
	 */
	public abstract Task<TResult> addOnCompleteListener(Executor executor, TaskCallback<TResult> listener);

	/**
	 * Gets the exception associated with this task, if it failed.
	 */
	public abstract Exception getException();

	/**
	 * Returns whether the task has completed without an exception.
	 */
	public abstract boolean isComplete();
}
