/*
 * Plain holder pairing a public name with an integer weight.
 */
package com.akamai.media.hls;

public class Attribute {
	public String	name;
	public int		weight;
}
