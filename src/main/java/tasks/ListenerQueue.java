package tasks;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A queue to call listeners in the order they were added.
 */
class ListenerQueue<TResult>
{
	/**
	 * Lock used for the internal queue management.
	 */
	private final Object lock = new Object();
	private Queue<OnCompleteListener<TResult>> queue;
	private boolean running;

	/**
	 * Call listeners in the queueing order.
	 */
	public void drain(Task<TResult> task) {
		OnCompleteListener<TResult> listener;
		synchronized (lock) {
			// The running flag lets only one thread drain at a time. The active drainer also picks
			// up listeners enqueued during its loop.
			if (queue == null || running) {
				return;
			}
			running = true;
		}
		while (true) {
			synchronized (lock) {
				listener = queue.poll();
				if (listener == null) {
					running = false;
					return;
				}
			}
			// Called outside the lock, so enqueue from other threads is not blocked while a
			// listener runs.
			listener.onComplete(task);
		}
	}

	/**
	 * Add listener to the queue.
	 */
	public void enqueue(OnCompleteListener<TResult> listener) {
		synchronized (lock) {
			if (queue == null) {
				queue = new ArrayDeque<>();
			}
			queue.add(listener);
		}
	}
}
