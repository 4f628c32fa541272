/*
 * Holds the fields of a server announcement, filled through setters rather than a constructor;
 * nothing here parses or serializes them. It declares its own mMsgType, so getMsgType returns the
 * value given to setMsgType rather than the superclass type. That superclass type stays 0 from the
 * no-argument constructor.
 */
package com.welrorel.message;

public class ServerInfoMessage extends IncomingMessage {

	private int mMagicNumber;
	private byte mMsgType;
	private byte mFlags;
	private short mPort;
	private byte mVersion;
	private byte mSystemType;
	/**
	 * Stored separately from mServerName, and the setters do not keep it equal to the name's
	 * length.
	 */
	private byte mServerNameLength;
	private String mServerName;
	
	public int getMagicNumber() {
		return mMagicNumber;
	}

	public void setMagicNumber(int magicNumber) {
		this.mMagicNumber = magicNumber;
	}

	@Override
	public byte getMsgType() {
		return mMsgType;
	}

	public void setMsgType(byte msgType) {
		this.mMsgType = msgType;
	}

	public byte getFlags() {
		return mFlags;
	}

	public void setFlags(byte flags) {
		this.mFlags = flags;
	}

	public short getPort() {
		return mPort;
	}

	public void setPort(short port) {
		this.mPort = port;
	}

	public byte getVersion() {
		return mVersion;
	}

	public void setVersion(byte version) {
		this.mVersion = version;
	}

	public byte getSystemType() {
		return mSystemType;
	}

	public void setSystemType(byte systemType) {
		this.mSystemType = systemType;
	}

	public byte getServerNameLength() {
		return mServerNameLength;
	}

	public void setServerNameLength(byte serverNameLength) {
		this.mServerNameLength = serverNameLength;
	}
	
	public String getServerName() {
		return mServerName;
	}
	
	public void setServerName(String serverName) {
		this.mServerName = serverName;
	}
}
