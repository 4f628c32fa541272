package com.welrorel.message;

/**
 * The server's password challenge: 5 bytes of salt and 5 random bytes.
 */
public class ChallengeMessage extends IncomingMessage {

	private byte[] mSalt;
	private byte[] mRandom;

	public ChallengeMessage(){
		super(IncomingMessageConstants.CHALLENGE);
	}

	public byte[] getSalt() {
		return mSalt;
	}

	public void setSalt(byte[] salt) {
		this.mSalt = salt;
	}

	public byte[] getRandom() {
		return mRandom;
	}

	public void setRandom(byte[] random) {
		this.mRandom = random;
	}
}
