/*
 * Drains the machine's queued codes and messages in pairs, removing each pair under machine.lock
 * but dispatching outside it, then cancels its timer once the queue is empty.
 */
package com.akamai.playback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dispatches the events a PlayerStateMachine queued, off the caller's thread, then ends its timer.
 */
class StateTimerTask extends TimerTask {
	private final Timer timer;
	private final PlayerStateMachine machine;

	StateTimerTask(Timer timer, PlayerStateMachine machine) {
		this.timer = timer;
		this.machine = machine;
	}

	@Override
	public void run() {
		while (true) {
			EventCodes.EventCode code;
			String message;
			synchronized (machine.lock) {
				if (machine.pendingEvents.isEmpty()) {
					break;
				}
				code = machine.pendingEvents.remove(0);
				message = machine.pendingMessages.remove(0);
			}
			machine.dispatchEvent(code, message);
		}
		timer.cancel();
	}
}
