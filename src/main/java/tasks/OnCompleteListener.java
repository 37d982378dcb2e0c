package tasks;

/**
 * Listener called when a Task is complete.
 */
interface OnCompleteListener<TResult>
{
	/**
	 * Called when the given Task is complete.
	 *
	 * @param task The completed Task
	 */
	void onComplete(Task<TResult> task);
}
