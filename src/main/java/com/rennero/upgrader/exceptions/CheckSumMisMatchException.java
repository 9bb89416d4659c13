package com.rennero.upgrader.exceptions;

/**
 * The downloaded artifact's checksum differs from the one SAM gave.
 */
public class CheckSumMisMatchException extends RuntimeException {

	public CheckSumMisMatchException(String message) {
		super(message);
	}
}
