/*
 * Producer side of a task: owns a TaskImpl, completes it, and hands consumers the Task view.
 */
package tasks;

public class TaskCompletionSource<TResult>
{

	private final TaskImpl<TResult> task = new TaskImpl<>();

	/**
	 * Returns the task associated with this object
	 */
	public Task<TResult> getTask() {
		return task;
	}

	public void setException(Exception e) {
		task.setException(e);
	}

	public void setResult(TResult result) {
		task.setResult(result);
	}

	/**
	 * Returns false instead of throwing when the task is already complete.
	 */
	public boolean trySetException(Exception e) {
		return task.trySetException(e);
	}
}
