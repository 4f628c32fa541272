package com.welrorel.transport;

import java.io.IOException;

/**
 * 
 * Manager of TCP connection in client side.
 *
 */
public class TcpConnectionManager
{


  /**
   * Created eagerly and holds one connection at a time.
   */
  private static TcpConnectionManager mSingletonInstance = new TcpConnectionManager();
  TcpConnection mTcpConnection;

  public static TcpConnectionManager getInstance()
  {
    return mSingletonInstance;
  }

  private TcpConnectionManager()
  {

  }


  public TcpConnection getTcpConnection()
  {
    return mTcpConnection;
  }

  public boolean newTcpConnection(HostIpPort hostIpPort) throws IOException, Exception
  {
    // Replaces any earlier connection object. getTcpConnection returns the new one even if
    // createConnection fails.
    mTcpConnection = new TcpConnection(hostIpPort);
    return mTcpConnection.createConnection();
  }

  public boolean newTcpConnection(String hostname, String serverIpAddress, short port) throws IOException, Exception
  {
    mTcpConnection = new TcpConnection(hostname, serverIpAddress, port);
    return mTcpConnection.createConnection();
  }

  public void closeTcpConnection()
  {
    // Does nothing if no connection was ever created.
    if (null != mTcpConnection)
    {
      mTcpConnection.closeConnection();
    }
  }

}
