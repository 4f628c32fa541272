/*
 * Holds one server's name, IP string and port; the no-argument constructor leaves all three unset.
 */
package com.welrorel.transport;

/**
 * A server's host name, IP address and TCP port.
 */
public class HostIpPort
{
  private String mHostname;
  private String mIp;
  /**
   * Held as a short, so ports above 32767 read back negative; mask with 0xffff to get the real
   * number.
   */
  private short mPort;

  public HostIpPort()
  {
  }

  public HostIpPort(String hostname, String ip, short port)
  {
    mHostname = hostname;
    mIp = ip;
    mPort = port;
  }

  public String getHostname()
  {
    return mHostname;
  }

  public void setHostname(String hostname)
  {
    mHostname = hostname;
  }

  public String getIp()
  {
    return mIp;
  }

  public void setIp(String ip)
  {
    mIp = ip;
  }

  public short getPort()
  {
    return mPort;
  }

  public void setPort(short port)
  {
    mPort = port;
  }
}
