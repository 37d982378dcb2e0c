package tasks;

/**
 * Listener that a caller adds to a Task through addOnCompleteListener; it is called on the given
 * Executor once the task is complete.
 */
public interface TaskCallback<TResult>
{
	/**
	 * Called when the given Task is complete.
	 *
	 * @param task The completed Task
	 */
	void onComplete(Task<TResult> task);
}
