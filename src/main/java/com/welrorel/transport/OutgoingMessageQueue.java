package com.welrorel.transport;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A blocking queue which stores the messages that need to send to computer.
 * 
 */
public class OutgoingMessageQueue
{
    /**
     * Capacity is 200. offer never blocks; when the queue is full it returns false and the message
     * is dropped.
     */
    private static final int MAX_SIZE = 200;
    private static BlockingQueue<byte[]> mQueue = new ArrayBlockingQueue<byte[]>(MAX_SIZE);
    private static Object mAccessLock = new Object();

    public static boolean offer(byte[] data)
    {
        boolean add = false;
        
        synchronized (mAccessLock) {
            add = mQueue.offer(data);
        }
        return add;
    }

    public static byte[] take()
    {
        // Returned as null if the wait is interrupted.
        byte[] data = null;
        try
        {
            data = mQueue.take(); // waits outside mAccessLock, so that offer can still add
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Read without the lock, so the answer can change before the next take.
     */
    public static boolean isEmpty()
    {
        return mQueue.isEmpty();
    }

}
