package com.ibm.rational.test.mobile.android.client.ui.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

/**
 * Thread utility is used to create a thread with big stack, as the standard
 * thread is very small, mutex are used to wait for the finish
 *   
 */
public class ThreadUtils {
	private static ThreadGroup threadGroup = null;
	public static final long ONE_K_BYTE = 1024;
	/**
	 * 64 * 1024 = 65536 bytes of stack.
	 */
	public static final long NEW_THREAD_STACK_SIZE = 64*ONE_K_BYTE;

	private static boolean isRunningInUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Executes specified runnable in UI thread. If current thread is UI then
	 * runnable is executed directly
	 */
	public static void syncExecInUiThread(Activity activity, Runnable r) {
		// On the UI thread the runnable runs inline; posting it and waiting would block the UI
		// thread on itself.
		if (isRunningInUIThread())
			r.run();
		else
		{
			final Boolean[] lock = new Boolean[1];
			
			Runnable action = new Runnable()  {
				public void run() {
					synchronized(lock)	{
						r.run();
						lock.notify();
						lock[0]=false;
					}
			}};
			// The flag is set before posting. If the action finishes before the waiter takes the
			// lock, the flag is already false and the wait is skipped instead of missing the
			// notify.
			lock[0]=true;

			activity.runOnUiThread(action);
			
			synchronized(lock)	{
				if (lock[0])
					try {
						// The wait gives up after 30 s, or on interrupt, while the runnable may
						// still be running.
						lock.wait(30000);
					} catch (InterruptedException e) {
					}
			}
		}
	}

	public static void syncExecInNewThread(Context ctx,final Runnable r,
			String idTxt) {

		if (threadGroup == null)
			threadGroup = new ThreadGroup("big stack thread group");
		final Boolean[] lock = new Boolean[1];
		
		Runnable action = new Runnable()  {
			public void run() {
				synchronized(lock)	{
					r.run();
					lock.notify();
					lock[0]=false;
				}
		}};

		// The new thread joins the main thread's group.
		Thread bigStackThread = new Thread(ctx.getMainLooper().getThread()
				.getThreadGroup(), action, "big stack thread : " + idTxt,
				NEW_THREAD_STACK_SIZE);
		lock[0]=true;

		bigStackThread.start();
		synchronized(lock)	{
			if (lock[0])
				try {
					lock.wait(30000);
				} catch (InterruptedException e) {
				}
		}
	}
}
