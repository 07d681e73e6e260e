/*
 * Checks LimitedSizeThreadPool built with (2, 2). execute throws before start. Once it runs, the
 * pool takes two running tasks and two queued ones, returns false for a fifth, and still queues
 * tasks given to executeMajor.
 */
package acp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LimitedSizeThreadPoolTest {

	@Test
	public void runsOnItsThreadsRefusesPastTheQueueAndExecuteMajorAlwaysQueues() throws Exception {
		LimitedSizeThreadPool pool = new LimitedSizeThreadPool(2, 2);
		try {
			pool.execute(() -> { });
			fail("execute while STOPPED");
		} catch (RuntimeException expected) {
		}
		pool.start();
		CountDownLatch busy = new CountDownLatch(2);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(6);
		Set<Thread> threads = ConcurrentHashMap.newKeySet();
		Runnable blocking = () -> {
			threads.add(Thread.currentThread());
			busy.countDown();
			try {
				release.await();
			} catch (InterruptedException ex) {
			}
			done.countDown();
		};
		Runnable quick = () -> {
			threads.add(Thread.currentThread());
			done.countDown();
		};
		assertTrue(pool.execute(blocking));
		assertTrue(pool.execute(blocking));
		// Both blocking tasks are running here, so the quick tasks that follow can only wait in
		// the queue.
		assertTrue(busy.await(5, TimeUnit.SECONDS));
		assertTrue(pool.execute(quick));
		assertTrue(pool.execute(quick));
		assertFalse(pool.execute(quick));
		pool.executeMajor(quick);
		pool.executeMajor(quick);
		release.countDown();
		// Six counts: two blocking, two queued quick and two major tasks; all of them ran on
		// exactly two threads.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(2, threads.size());
		pool.stop();
	}
}
