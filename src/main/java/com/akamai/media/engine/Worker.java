/*
 * CodecPlayer calls work in a loop on the worker's own thread with a STATUS_ value; isEnded,
 * getCurrentBuffer and getQueue decide routing and stopping.
 */
package com.akamai.media.engine;

/**
 * One decoding track of a CodecPlayer: it takes samples from its queue and decodes them on each
 * call to work.
 */
public interface Worker {
	int getType();

	void work(int status) throws Exception;

	void setEnabled(boolean enabled);

	boolean isEnabled();

	PacketQueue getQueue();

	CodecSample getCurrentBuffer();

	void reset();

	boolean isEnded();
}
