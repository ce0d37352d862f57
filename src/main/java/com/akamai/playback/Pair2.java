/*
 * Holds two values of any types in public final fields; of builds one with inferred types.
 */
package com.akamai.playback;

/**
 * An immutable pair.
 */
public class Pair2<A, B> {
	public final A first;
	public final B second;

	public Pair2(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair2<A, B> of(A first, B second) {
		return new Pair2<A, B>(first, second);
	}
}
