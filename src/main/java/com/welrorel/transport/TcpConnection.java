package com.welrorel.transport;

import android.util.Log;

import com.welrorel.setting.Preferences;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 
 * Encapsulate TCP connection.
 *
 */
public class TcpConnection
{
  private static final String TAG = "TcpConnection";
  private static final boolean DEBUG = true;

  private Socket mSocket;
  private DataOutputStream mDataOutputStream;
  private DataInputStream mDataInputStream;
  private HostIpPort mServerHost;
  
  /**
   * The host object is used as given, and createConnection fills in its missing IP or hostname in
   * place.
   */
  public TcpConnection(HostIpPort hostIpPort)
  {
    mServerHost = hostIpPort;
  }

  /**
   * Create a TCP connection with host name, IP address, port.
   * 
   * @param hostname
   *          The host name of the server, can be NULL.
   * @param serverIpAddress
   *          The IP address of the server, can be NULL.
   * @param port
   *          The port of the server listens.
   */
  public TcpConnection(String hostname, String serverIpAddress, short port)
  {
    mServerHost = new HostIpPort();
    if (null != hostname)
    {
      mServerHost.setHostname(hostname);
    }
    if (null != serverIpAddress)
    {
      mServerHost.setIp(serverIpAddress);
    }
    // Because port is a short, only 1 to 32767 can be set. Zero or negative keeps HostIpPort's own
    // value.
    if (port > 0)
    {
      mServerHost.setPort(port);
    }
  }

  /**
   * Test whether the TCP connection is active or not.
   * 
   * @return A boolean value of active status, true represents active status,
   *         false otherwise.
   */
  public boolean isTcpConnectionActive()
  {
    // isConnected stays true after close, so isClosed must also be checked.
    return null != mSocket && mSocket.isConnected() && !mSocket.isClosed();
  }

  /**
   * Gets the TCP socket.
   * 
   * @return The TCP socket.
   */
  public Socket getSocket()
  {
    return mSocket;
  }

  public DataOutputStream getDataOutputStream()
  {
    return mDataOutputStream;
  }

  public DataInputStream getDataInputStream()
  {
    return mDataInputStream;
  }

  /**
   * Create a TCP connection.
   * 
   * @return A boolean value, true on success, false otherwise.
   * @throws IOException
   * @throws Exception
   */
  public boolean createConnection() throws IOException, Exception
  {
    boolean ret = false;

    // Only a hostname is known, so resolve it to an IP. If the lookup fails, false is returned
    // before any socket is opened.
    if ((null != mServerHost.getHostname()) && (null == mServerHost.getIp()))
    {
      try
      {
        InetAddress addr = InetAddress.getByName(mServerHost.getHostname());
        mServerHost.setIp(addr.getHostAddress());
      }
      catch (UnknownHostException e)
      {
        Log.d(TAG, e.getMessage());
        return ret;
      }
    }

    // Only an IP is known, so a reverse lookup fills the hostname. This can block on DNS.
    if ((null == mServerHost.getHostname()) && (null != mServerHost.getIp()))
    {
      try
      {
        InetAddress addr = InetAddress.getByName(mServerHost.getIp());
        mServerHost.setHostname(addr.getHostName());
      }
      catch (UnknownHostException e)
      {
        Log.e(TAG, e.getMessage());
        return ret;
      }
    }

    try
    {
      if (DEBUG)
      {
        Log.d(TAG, "TCP connection is creating now.");
      }
      // The old socket is closed before it is replaced, so a reconnect does not leave it open.
      if (null != mSocket)
      {
        if (!mSocket.isClosed())
        {
          mSocket.close();
        }
        mSocket = null;
      }
      mSocket = new Socket();
      // If neither IP nor hostname is set, InetSocketAddress throws IllegalArgumentException,
      // which is not caught here. The connect timeout is 500 ms.
      mSocket.connect(new InetSocketAddress(mServerHost.getIp(), mServerHost.getPort()), 500);
      // Disables Nagle's algorithm, so short commands go out at once instead of being batched.
      mSocket.setTcpNoDelay(true);

      if (null != mDataOutputStream)
      {
        mDataOutputStream.close();
        mDataOutputStream = null;
      }
      mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());

      if (null != mDataInputStream)
      {
        mDataInputStream.close();
        mDataInputStream = null;
      }
      mDataInputStream = new DataInputStream(mSocket.getInputStream());
      if (DEBUG)
      {
        Log.d(TAG, "TCP connection is ready now.");
      }
    }
    catch (IOException e)
    {
      Log.e(TAG, e.getMessage());
      mSocket.close();
      return ret;
    }

    try
    {
      // The host is saved only after a successful connect. If saving fails, false is returned
      // while the socket stays open.
      Preferences.setServerHost(mServerHost);
      ret = true;
    }
    catch (Exception e)
    {
      Log.e(TAG, e.getMessage());
    }

    return ret;
  }

  /**
   * Must only be called after createConnection has set mSocket, or this throws
   * NullPointerException.
   */
  public void closeConnection()
  {
    try
    {
      if (!mSocket.isClosed())
      {
        mDataOutputStream.close();
        mDataInputStream.close();
        mSocket.close();
      }

    }
    catch (IOException e)
    {
      Log.e(TAG, e.getMessage());
      return;
    }
    return;
  }
}
