/*
 * Checked wrapper that carries a cipher failure as its cause.
 */
package com.syvolio.androidplayer.encryptedcache;

public class EncryptionException extends Exception {
	
	private static final long serialVersionUID = -3924466719420838785L;
	
	public EncryptionException(Throwable e) {
		super(e);
	}
	
}
