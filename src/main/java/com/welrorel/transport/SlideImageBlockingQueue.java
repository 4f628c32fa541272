package com.welrorel.transport;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The manager of the blocking queue which contains files
 * transferred from server.
 * 
 */
public class SlideImageBlockingQueue
{
	/**
	 * Holds at most 20 files. put blocks while the queue is full.
	 */
	private static final int MAX_SIZE = 20;
	private static BlockingQueue<File> mQueue = new ArrayBlockingQueue<File>(MAX_SIZE);
	private static Object mAccessLock = new Object();

	public static void put(File data)
	{
		try
		{
			// A blocked put keeps mAccessLock, so other puts wait until take frees a slot. On
			// interrupt the file is dropped.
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

	public static File take()
	{
		// Stays null if the wait is interrupted.
		File data = null;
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
