/*
 * Writes end-of-playback values into the caller's metrics map, for keys already present only: the
 * stored end reason whenever it is set, and state E plus end-of-stream 1 only while this state is
 * current.
 */
package com.akamai.playback;

import java.util.HashMap;

class EndMetrics extends StateBase {

	String endReason;
	
	public EndMetrics(int i){
		super(i);
	}

	@Override
	public void fillMetrics(HashMap<String, String> metrics, int currentStreamTime,
			int clockTime, float streamHead, int bucketSize, int bitrate,VisitMetrics visitMetrics) {
			
			if(metrics.containsKey(MetricKeys.endreasoncode.toString())&&endReason!=null){
				metrics.put(MetricKeys.endreasoncode.toString(),endReason);
			}
			
			// The player state and endofstream are written only while this is the current state.
			if(metrics.containsKey(MetricKeys.playerstate.toString()) && current){
				metrics.put(MetricKeys.playerstate.toString(),"E");
			}
			
			if(current && metrics.containsKey(MetricKeys.endofstream.toString())){
				metrics.put(MetricKeys.endofstream.toString(),"1");
			}
	}

}
