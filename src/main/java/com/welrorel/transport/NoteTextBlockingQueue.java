package com.welrorel.transport;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The manager of the blocking queue which contains note text.
 * 
 */
public class NoteTextBlockingQueue
{
	/**
	 * Holds at most 20 notes. put blocks while the queue is full.
	 */
	private static final int MAX_SIZE = 20;
	private static BlockingQueue<String> mQueue = new ArrayBlockingQueue<String>(MAX_SIZE);
	private static Object mAccessLock = new Object();

	public static void put(String data)
	{
		try
		{
			// A blocked put keeps mAccessLock, so other puts wait on the lock until take frees a
			// slot. On interrupt the string is dropped.
			synchronized (mAccessLock)
			{
				mQueue.put(data);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public static String take()
	{
		// Stays null if the wait is interrupted, so callers must handle null.
		String data = null;
		try
		{
			data = mQueue.take(); // waits outside mAccessLock, so that put can still add
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return data;
	}

}
