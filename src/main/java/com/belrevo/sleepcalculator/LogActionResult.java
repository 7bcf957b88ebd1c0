package com.belrevo.sleepcalculator;

// class to return multiple values
class LogActionResult {
	/**
	 * Both fields start null and stay so until a caller assigns them.
	 */
	public String pendingFileName, pendingFileBody;
}
