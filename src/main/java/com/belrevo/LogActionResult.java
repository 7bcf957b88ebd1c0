package com.belrevo;

// class to return multiple values
public class LogActionResult {
	/**
	 * Both fields start null and stay so until a caller assigns them.
	 */
	public String pendingFileName, pendingFileBody;
}
