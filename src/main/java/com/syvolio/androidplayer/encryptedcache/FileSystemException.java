/*
 * Checked error for failing to delete or create cache directories and files.
 */
package com.syvolio.androidplayer.encryptedcache;

public class FileSystemException extends Exception {

	private static final long serialVersionUID = -6998116788635683616L;

	public FileSystemException(String msg) {
		super(msg);
	}
	
}
