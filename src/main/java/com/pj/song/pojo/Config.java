/*
 * Empty class: no fields or methods, only the implicit default constructor.
 */
package com.pj.song.pojo;

public class Config {
	
}
