/*
 * Every task's doInBackground runs on one shared cached thread pool, and a main-looper Handler
 * posts the result and progress back. The cancelled flag is read by both the worker and the main
 * thread, so it is volatile. It only chooses which completion callback runs and filters progress;
 * nothing interrupts the worker.
 */
package com.calmenia.mbc.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground() on a worker thread, then onPostExecute() on the main thread, or
 * onCancelled() there instead once cancel() was called. publishProgress() hands its values to
 * onProgressUpdate() on the main thread. The result is left in resultAsyncTask; it stays null
 * when doInBackground() throws.
 */
public abstract class AsyncTaskExecutor<Params, Progress, Result> {

	/**
	 * A cached pool makes threads as needed and reuses idle ones, so tasks do not queue behind
	 * each other.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	/**
	 * Written only on the main thread, just before onPostExecute or onCancelled, which is where
	 * subclasses read it.
	 */
	protected Result resultAsyncTask;

	protected abstract Result doInBackground();

	protected void onPostExecute() {
	}

	protected void onCancelled() {
	}

	@SuppressWarnings("unchecked")
	protected void onProgressUpdate(Progress... values) {
	}

	public void executeAsync() {
		EXECUTOR.execute(() -> {
			// Only RuntimeException is caught. The result then stays null, and the completion
			// callback still runs.
			Result result = null;
			try {
				result = doInBackground();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			final Result done = result;
			handler.post(() -> {
				resultAsyncTask = done;
				// The flag is read when the posted block runs. A cancel that comes after the work
				// ends, but before this block runs, still leads to onCancelled.
				if (cancelled)
					onCancelled();
				else
					onPostExecute();
			});
		});
	}

	@SafeVarargs
	protected final void publishProgress(Progress... values) {
		handler.post(() -> {
			// Progress posted before a cancel but run after it is dropped.
			if (!cancelled)
				onProgressUpdate(values);
		});
	}

	/**
	 * Progress of a step, for tasks that report it while a helper works for them (for example
	 * Utils.downloadFileFromWeb). Does nothing unless the task overrides it.
	 */
	public void publish(int step, int position, int stepTotal, int filePosition) {
	}

	/** Asks the task to stop: doInBackground() sees isCancelled(), and onCancelled() follows it. */
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Always returns true, whatever state the task is in.
		cancelled = true;
		return true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
