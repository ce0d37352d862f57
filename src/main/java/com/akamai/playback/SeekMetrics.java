/*
 * Reports seek statistics from the seek start and end lists this state keeps, in both stream
 * position and clock time. These cover the seek count, the start-end intervals, the total time
 * spent seeking and, when bucketSize is positive, per-bucket counts of forward and backward seeks.
 * listSeekEntries turns the same lists into labelled entries keyed by start clock, and
 * PlayerStateMachine merges them with pause seeks.
 */
package com.akamai.playback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class SeekMetrics extends StateBase{

	public SeekMetrics(int i){
		super(i);
	}
	
	@Override
	public void fillMetrics(HashMap<String,String> metrics,int currentStreamTime,int clockTime,float streamHead,int bucketSize,int bitrate,VisitMetrics visitMetrics){
			
			// SK is written only while this state is current.
			if(metrics.containsKey(MetricKeys.playerstate.toString()) && current){
				metrics.put(MetricKeys.playerstate.toString(),"SK");
			}
						
			if(metrics.containsKey((MetricKeys.seekcount.toString()))){
				//No of seeks
				metrics.put(MetricKeys.seekcount.toString(),Integer.toString(seekCount()));			
			}			
			
			if(metrics.containsKey((MetricKeys.seekintervalsasstring.toString()))){
				String seekList = new String("");
				
				// Starts and ends are paired by position, iterating over the end list, so a start
				// that has no matching end yet is left out; output looks like 12.0-40.5,60.0-5.0.
				for(int i = 0;i<seekEndStream.size();i++){
					seekList = seekList+Float.toString(seekStartStream.get(i)) +
				                  "-"+Float.toString(seekEndStream.get(i))+",";
				}
				
				if(seekList.length() > 0){
					metrics.put(MetricKeys.seekintervalsasstring.toString(),seekList.substring(0,seekList.length()-1));
				}
			}

			if(metrics.containsKey(MetricKeys.seektime.toString())){
				//Total Time spent in Seeking
				metrics.put(MetricKeys.seektime.toString(),Integer.toString(timeSpent(currentStreamTime,clockTime)));		
			}
			
			// All three bucket keys are written once any one of them is present.
			if(bucketSize > 0 &&(metrics.containsKey(MetricKeys.bucketbackwardseeks.toString())||
					   metrics.containsKey(MetricKeys.bucketforwardseeks.toString())||
                       metrics.containsKey(MetricKeys.bucketseeks.toString()))){
				try {
					// Buckets are 1-based: with a bucketSize of 10 the width is 10000, so a seek
					// ending at 25000 lands in bucket floor(2.5)+1 = 3.
					float bucketDuration = bucketSize*1000.0f; 
					int bucketNumber = 0;
	
					HashMap<Integer,Pair2<Integer,Integer>> bucketInfo = 
						new HashMap<Integer,Pair2<Integer,Integer>>();  
					
					for(int i=0;i<seekEndStream.size();i++){
						float seekStart  = seekStartStream.get(i);
						float seekEnd    = seekEndStream.get(i);
						bucketNumber = (int)Math.floor(seekEnd/bucketDuration)+1;
						// A seek to the same position counts as forward. Each bucket's pair holds
						// the forward count in first and the backward count in second, and it is
						// replaced by a new pair on every update.
						if (seekStart<=seekEnd){ //forward seek 
							if(bucketInfo.containsKey(bucketNumber)){
								Pair2<Integer,Integer> bInfo = bucketInfo.get(bucketNumber);
								bucketInfo.put(bucketNumber,new Pair2<Integer,Integer>(bInfo.first+1,bInfo.second));
							}else {//initial Value
								bucketInfo.put(bucketNumber,new Pair2<Integer,Integer>(1,0));
							}
						}else{ //Back seeks
							if(bucketInfo.containsKey(bucketNumber)){
								Pair2<Integer,Integer> bInfo = bucketInfo.get(bucketNumber);
 								bucketInfo.put(bucketNumber,new Pair2<Integer,Integer>(bInfo.first,bInfo.second+1));
							}else {//initial Value
								bucketInfo.put(bucketNumber,new Pair2<Integer,Integer>(0,1));
							}
						}
					}
					
					Object[] keys = bucketInfo.keySet().toArray();
					// Keys sort numerically, giving lists like 1:2,3:1; buckets with no forward
					// seeks are left out of this list.
					Arrays.sort(keys);
					String forwardSeeksCount = "";
                    for(int i=0;i<keys.length;i++){
                    	if(bucketInfo.get(keys[i]).first > 0)
							forwardSeeksCount = forwardSeeksCount+(keys[i])+":"+
								bucketInfo.get(keys[i]).first+",";
                    }
                    
                    if(forwardSeeksCount.length() > 0)
                    	metrics.put(MetricKeys.bucketforwardseeks.toString(),
                    	forwardSeeksCount.substring(0,forwardSeeksCount.length()-1));
                    
                    
                    String backSeeksCount = "";
                    for(int i=0;i<keys.length;i++){
                    	if(bucketInfo.get(keys[i]).second > 0)
                    		backSeeksCount = backSeeksCount+(keys[i])+":"+
														bucketInfo.get(keys[i]).second+",";
                    }
                    if(backSeeksCount.length() > 0)
                        metrics.put(MetricKeys.bucketbackwardseeks.toString(),
                        		backSeeksCount.substring(0,backSeeksCount.length()-1));

                    // The total list includes every bucket, summing both directions.
                    String seeksCount = "";
                    for(int i=0;i<keys.length;i++){
                    	seeksCount = seeksCount +(keys[i])+":"+
                    					(bucketInfo.get(keys[i]).first+bucketInfo.get(keys[i]).second)+",";
                    }
                    if(seeksCount.length() > 0)
                        metrics.put(MetricKeys.bucketseeks.toString(),
                        		seeksCount.substring(0,seeksCount.length()-1));
				}catch(Exception e){}
			}
	}
	
	/**
	 * Each entry is labelled S(startStream:startClock-endStream:endClock) and paired with its
	 * start clock for sorting; any exception returns null.
	 */
	public ArrayList<Pair2<String,Integer>> listSeekEntries(int currentStreamTime,int clockTime,float streamHead){
		
		ArrayList<Pair2<String,Integer>> seekEntry = null;
		 
		try {
			seekEntry = new ArrayList<Pair2<String,Integer>>();
			for(int i = 0;i<seekEndStream.size();i++){
				seekEntry.add(Pair2.of("S("+
							   String.valueOf(seekStartStream.get(i))+":"+
								String.valueOf(seekStartClock.get(i))+
						        "-"+ String.valueOf(seekEndStream.get(i))+":"+
						        String.valueOf(seekEndClock.get(i)) +")",
						        seekStartClock.get(i)));
			}
			return seekEntry;
		}catch(Exception e){
			return null;
		}
	}
}
