package com.privelin.tools.imageManager;

/**
 * Thrown when an image is neither cached nor can be fetched, because there is no network.
 */
public class NotInCacheException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotInCacheException(String url) {
		super(url + " is not in the cache and there is no network");
	}
}
