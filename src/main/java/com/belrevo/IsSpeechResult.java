package com.belrevo;

// class to return multiple values 
public class IsSpeechResult {
	/**
	 * Holds a result code and the sample buffer together, since Java returns one value.
	 */
	public int result;
	public short[] buffer;
	
	public IsSpeechResult(int result, short[] buffer) {
		this.result = result;
		this.buffer = buffer;
	}
}
