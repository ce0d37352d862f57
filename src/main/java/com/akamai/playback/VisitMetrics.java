/*
 * Holds visit-wide counters shared across playback sessions and writes all of them into a metrics
 * map. The counters are public and are updated by callers; PlayerStateMachine increments
 * visitViews under lock. fillVisitMetrics writes every key whether or not it is already present,
 * then picks the bitrate bucket with the most recorded time.
 */
package com.akamai.playback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class VisitMetrics {
	
	public VisitMetrics(){
		lock = new Object();
		bitrateBucketCounts = new HashMap<Integer,Integer>();
		currentTitle = "";
		uniqueTitles = 0;
	}
	
	public Object lock;
	public int visitAttempts;
	public int visitPlays;
	public int visitViews;
	public int visitErrors;
	public int visitPlayClockTime;
	public float visitPlayStreamTime;
	public int visitRebufferTime;
	public int visitRebufferCount;
	public int visitStartupErrors;
	public int visitAdPlayClockTime;
	public int visitAdAbandonCount;
	public int visitAdStartCount;
	
	public long visitStartTime;
	/**
	 * Maps a bitrate to its recorded time; fillVisitMetrics reads it to find the most-used bucket.
	 */
	public HashMap<Integer,Integer> bitrateBucketCounts;
	public String currentTitle;
	public int uniqueTitles;

	
	public void fillVisitMetrics(HashMap<String,String> metrics,Long currentTime){
		metrics.put(MetricKeys.visitattempts.toString(),Integer.toString(visitAttempts));
		metrics.put(MetricKeys.visitplays.toString(),Integer.toString(visitPlays));
		metrics.put(MetricKeys.visitviews.toString(),Integer.toString(visitViews));
		metrics.put(MetricKeys.visiterrors.toString(),Integer.toString(visitErrors));
		try {
		 // A null currentTime throws here, so only visitinterval is skipped; the interval is
		 // measured from visitStartTime.
		 metrics.put(MetricKeys.visitinterval.toString(),
				 Long.toString(currentTime.longValue()-visitStartTime));
		}catch(Exception e){}
		metrics.put(MetricKeys.visitplayclocktime.toString(),Integer.toString(visitPlayClockTime));
		metrics.put(MetricKeys.visitplaystreamtime.toString(),Float.toString(visitPlayStreamTime));
		metrics.put(MetricKeys.visitrebuffercount.toString(),Integer.toString(visitRebufferCount));
		metrics.put(MetricKeys.visitrebuffertime.toString(),Integer.toString(visitRebufferTime));
		metrics.put(MetricKeys.visitstartuperrors.toString(),Integer.toString(visitStartupErrors));
		
		metrics.put(MetricKeys.visituniquetitles.toString(),Integer.toString(uniqueTitles));
		metrics.put(MetricKeys.visitadplayclocktime.toString(), Integer.toString(visitAdPlayClockTime));
		metrics.put(MetricKeys.visitadabandoncount.toString(), Integer.toString(visitAdAbandonCount));
		metrics.put(MetricKeys.visitadstartcount.toString(), Integer.toString(visitAdStartCount));

		
		int maxTime  = 0;
		int maxBitrate = 0;
		
		Set<Integer> bitrateBuckets = bitrateBucketCounts.keySet();
		Iterator<Integer>  itr = bitrateBuckets.iterator();
		while(itr.hasNext()){
			int bitrate = itr.next();
			int time    = bitrateBucketCounts.get(bitrate);
			// The strictly greater test keeps the first bitrate in HashMap iteration order on
			// ties, and a bucket with zero time never wins.
			if (maxTime < time) {
				maxTime = time;
				maxBitrate = bitrate; 
			}
		}
		// Nothing is written when no bucket has positive time or the winning bitrate is 0;
		// otherwise the value is the bitrate divided by 500000 with a 0 prefix, so 1500000 gives
		// 03.
		if(maxBitrate !=0)
			metrics.put(MetricKeys.visitmaxpersistentbitratebucket.toString(),
					"0"+Integer.toString(maxBitrate/500000));


		
	}
	

}
