/*
 * Tests that AsyncTaskExecutor delivers progress and the result on the main looper, and that after
 * cancel the task ends in onCancelled. Task publishes progress, then waits on a latch the test
 * releases, so the test can act between the first and second progress. Each callback records its
 * value and whether it ran on the main looper. awaitMain is shared by the GUI tests to wait on
 * background work.
 */
package com.calmenia.mbc.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskExecutorTest {

	/** Runs the main looper until done holds, for at most 5 s. */
	public static void awaitMain(BooleanSupplier done) throws InterruptedException {
		// The 5000 ms deadline bounds the wait, and the 5 ms sleep between idles gives background
		// threads time to post; the final assert reports "timed out".
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static class Task extends AsyncTaskExecutor<Void, Integer, String> {
		final CountDownLatch go = new CountDownLatch(1);
		final List<String> calls = new ArrayList<>();

		@Override
		protected String doInBackground() {
			publishProgress(1);
			try {
				go.await();
			} catch (InterruptedException e) {
				return "interrupted";
			}
			publishProgress(2);
			// The result is "cancelled" if cancel ran while the task waited, which the cancel test
			// asserts.
			return isCancelled() ? "cancelled" : "done";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// A callback that runs on the main thread appends "true", as in "progress 1true".
			calls.add("progress " + values[0] + (Looper.myLooper() == Looper.getMainLooper()));
		}

		@Override
		protected void onPostExecute() {
			calls.add("post " + resultAsyncTask + (Looper.myLooper() == Looper.getMainLooper()));
		}

		@Override
		protected void onCancelled() {
			calls.add("cancelled " + resultAsyncTask);
		}
	}

	@Test
	public void resultAndProgressReachTheMainThread() throws Exception {
		Task task = new Task();
		task.executeAsync();
		awaitMain(() -> task.calls.size() == 1);
		task.go.countDown();
		// Three calls are expected: both progress steps, then onPostExecute with "done".
		awaitMain(() -> task.calls.size() == 3);
		assertEquals(List.of("progress 1true", "progress 2true", "post donetrue"), task.calls);
	}

	@Test
	public void aCancelledTaskEndsInOnCancelledWithoutFurtherProgress() throws Exception {
		Task task = new Task();
		task.executeAsync();
		awaitMain(() -> task.calls.size() == 1);
		// cancel comes before the latch opens, so onCancelled must get "cancelled" and progress 2
		// must never reach the list.
		task.cancel(true);
		task.go.countDown();
		awaitMain(() -> task.calls.size() == 2);
		assertEquals(List.of("progress 1true", "cancelled cancelled"), task.calls);
	}
}
