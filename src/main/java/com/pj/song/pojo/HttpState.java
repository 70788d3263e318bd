/*
 * Mutable holder pairing an integer status with an error message, both public fields.
 */
package com.pj.song.pojo;

public class HttpState {
	
	public int status;
	public String errMsg;
	
}
