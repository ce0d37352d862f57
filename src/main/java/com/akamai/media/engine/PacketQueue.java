/*
 * Wraps a ConcurrentLinkedQueue, so one thread can add samples while a worker thread polls them
 * without locking; poll returns null at once instead of blocking.
 */
package com.akamai.media.engine;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Thread-safe FIFO of the samples waiting for one worker.
 */
public class PacketQueue {
	private final ConcurrentLinkedQueue<CodecSample> samples = new ConcurrentLinkedQueue<CodecSample>();

	public void add(CodecSample sample) {
		samples.add(sample);
	}

	/** @return the oldest sample, or null when the queue is empty. */
	public CodecSample poll() {
		return samples.poll();
	}

	public void clear() {
		samples.clear();
	}

	/**
	 * size walks the whole queue, so its cost grows with the number of waiting samples.
	 */
	public int size() {
		return samples.size();
	}
}
