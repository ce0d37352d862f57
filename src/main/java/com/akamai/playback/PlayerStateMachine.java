/*
 * Tracks a player session as indexed state objects and turns player callbacks into state changes
 * and reported metrics. The on* handlers advance the clock with updateClock and then call
 * changeState. changeState has the old state leave and the new one enter, and it queues lifecycle
 * events for delivery to the listener on a timer. Once state 8 or 9 is entered, stopped is set and
 * the guarded handlers return false. fillValues advances the clock and lets states 0 to 11 write
 * their own keys. It then adds values that span several states, such as startup time, the
 * pause-seek list, fullscreen time and the view flag.
 */
package com.akamai.playback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

/**
 * Drives playback metrics through indexed state objects. Index 12 is the initial and default
 * state, 3 records bitrate switches, 4 is entered on play, 5 on seek, 6 on pause, 7 on a stall, 8 on
 * end, 9 on error and 11 for ads.
 */
public class PlayerStateMachine {
PlayerHost host;

/**
 * Set on entering state 8 or 9; from then on the guarded handlers return false without touching
 * the clock or the state.
 */
public boolean stopped;

private boolean fullscreen;

private long fullscreenStartTime;

/**
 * Fullscreen time from spans already closed; an open span that started at fullscreenStartTime is
 * added only when the metric is reported.
 */
private int fullscreenTime;

/**
 * True while a seek that began from pause (6 to 5) keeps moving between seek and pause;
 * changeState maintains it, and onResume and onPauseEnd use it to pick state 7 over 4.
 */
private boolean pauseSeekSession;

/**
 * Keeps visitViews from being incremented more than once per machine, even though isview can be
 * reported on many fills; nothing in this class clears it.
 */
private boolean viewCounted;

/**
 * Set only in the constructor, so clockTime counts from construction, while streamStartTime moves
 * on reset, so streamTime counts from the last reset.
 */
long startTime;

long streamStartTime;

int clockTime;

int streamTime;

float streamHead;

int switchCount;

StateBase[] states;

/**
 * Both hold whatever leave and enter return in changeState, not the requested index directly.
 */
int currentState;

int previousState;

/**
 * Target state of onAd.
 */
int defaultState;

public Object lock;

/**
 * Parallel with pendingMessages: the event and the message at the same position belong together,
 * and both are appended under lock.
 */
public Vector<EventCodes.EventCode> pendingEvents;

public Vector<String> pendingMessages;

interface EventListener {
	void onEvent(EventCodes.EventCode eventCode,String message);
}
EventListener listener;

MediaInfo mediaInfo;

public boolean firstPlayDone;

public boolean initDone;

int pendingAction;

boolean errorSeen;

public boolean enabled;

public PlayerStateMachine (PlayerHost host,
		EventListener listener,MediaInfo mediaInfo,
		long currentStreamTime,float currentStreamHead) {
	this.startTime = 0;
	this.streamStartTime =0;
	this.clockTime = 0;
	this.streamTime =0;
	this.streamHead = 0;
	this.switchCount = 0;
	this.defaultState = 12;
	this.lock = new Object();
	this.pendingEvents = new Vector<EventCodes.EventCode>();
	this.pendingMessages = new Vector<String>();
	this.host = host;		  			
	this.listener = listener;
	this.mediaInfo = mediaInfo;
	// Both time origins equal the start time, so clockTime and streamTime below start at 0.
	this.streamStartTime = currentStreamTime;
	this.startTime = streamStartTime;
	this.clockTime = (int) (currentStreamTime -this.startTime);
	this.streamTime = (int)(currentStreamTime -this.streamStartTime);
	this.streamHead = currentStreamHead;
	
	// One state object per index; index 12 is the initial state and the default target after ad events
	states = new StateBase[13];	
	states[0] = new StateBase(0);
	states[1] = new StartupState(1);
	states[2] = new InitState(2);
	states[3] = new SwitchState(3);
	states[4] = new PlayingState(4);
	states[5] = new SeekMetrics(5);
	states[6] = new PauseSeekState(6);
	states[7] = new BufferingState(7);
	states[8] = new EndMetrics(8);
	states[9] = new ErrorState(9);
	states[10] = new StoppedState(10);
	states[11] =new AdState(11);
	states[12] = new StateBase(12);
	
	// Starting in 12 lets onInit move to 0 exactly once, which queues INIT.
	this.currentState  = 12;	
	this.previousState = 12;	
	this.firstPlayDone = false;
	this.initDone = false;	
	pendingAction = 0;
	errorSeen = false;
	this.enabled = true;
}

/**
 * Records a switch on state 3 without changing currentState; the value is passed to
 * SwitchState.begin as given, together with the freshly updated times.
 */
public void switchTo(int newState,long currentStreamTime,float currentStreamHead) 
{
    updateClock(currentStreamTime,currentStreamHead);
	com.akamai.playback.AnalyticsSession.log(LogLevel.DEBUG,"Switched To:"+newState+":At:"+clockTime+":AtStrHead:"+streamHead);
	SwitchState playState = (SwitchState)states[3];
	playState.begin(newState,this.streamTime,this.clockTime,streamHead);
}

/**
 * A new Timer is created for each event and is handed to the task along with this machine. Any
 * exception is swallowed, so a failed schedule leaves the event sitting in the queues.
 */
public void queueEvent(EventCodes.EventCode eventCode,String message){
	try {
		synchronized (lock) {
			pendingEvents.add(eventCode);
			pendingMessages.add(message);
		}
		// Events are dispatched from a separate timer thread
		Timer t = new Timer("StateTimerEventDispatcher");
		t.schedule(new StateTimerTask(t,this), 1);
    } catch (Exception e) {}	
}

public void setMediaInfo(MediaInfo mediaInfo){
	this.mediaInfo = mediaInfo;
}

public void fillValues(HashMap<String,String> metrics,long currentStreamTime,float streamHead,int bucketSize,int bitrate,VisitMetrics visitMetrics){

	updateClock(currentStreamTime,streamHead);	
	
	// Stops before index 12, so state 12 writes no keys; when two states write the same key, the
	// later index wins.
	for(int i=0;i<12;i++){
		states[i].fillMetrics(metrics,this.streamTime,this.clockTime,this.streamHead,bucketSize,bitrate,visitMetrics);
	}
	// Runs after the loop so that any totalplayclocktime value the states wrote is seen here.
	fillValuesDetailed(metrics,currentStreamTime,this.streamTime,this.clockTime,this.streamHead,bucketSize,bitrate,visitMetrics);
}

public void fillValuesDetailed(HashMap<String,String> metrics,long currentStreamTime,
		int streamTime,
		int clockTime,float streamHead,int bucketSize,int bitrate,VisitMetrics visitMetrics){

	// Every exception in this method is swallowed: a failing metric stops the later ones from
	// being written but never reaches the caller.
	try {
		
		
		if(metrics.containsKey(MetricKeys.startuptime.toString())||
			metrics.containsKey(MetricKeys.outlierstartuptime.toString())){
			
			// Startup is the time spent in states 1 and 2; it is written under startuptime even
			// when only outlierstartuptime was requested.
			int startupTime = 
			states[1].timeSpent(streamTime,clockTime)+
			states[2].timeSpent(streamTime,clockTime);
			
			metrics.put(MetricKeys.startuptime.toString(),Integer.toString(startupTime));
		}

		// For example, a streamTime of 12500 is reported as 12.5.
		if(metrics.containsKey(MetricKeys.loginterval.toString())){
			//Interval for which this log is for		
			metrics.put(MetricKeys.loginterval.toString(),Float.toString(((float)this.streamTime)/1000));
		}

		if(metrics.containsKey(MetricKeys.currentclocktime.toString())){
			//Clock Time at any point
			metrics.put(MetricKeys.currentclocktime.toString(),Integer.toString(this.clockTime));
		}

		// Reports the play head rounded, so 42.6 becomes 43, not the stream clock.
		if(metrics.containsKey(MetricKeys.currentstreamtime.toString())){
			//Stream Time at any point
			metrics.put(MetricKeys.currentstreamtime.toString(),Integer.toString(Math.round(this.streamHead)));
		}

		if(metrics.containsKey(MetricKeys.bucketlength.toString())){
			//Bucket length
			metrics.put(MetricKeys.bucketlength.toString(),Integer.toString(bucketSize));
		}	
		
		if(metrics.containsKey((MetricKeys.pauseseeksession.toString()))){
			SeekMetrics sMetrics = (SeekMetrics)states[5];
			PauseSeekState psMetrics = (PauseSeekState)states[6];
			ArrayList<Pair2<String,Integer>> seekEntries = sMetrics.listSeekEntries(streamTime,clockTime,streamHead);
			ArrayList<Pair2<String,Integer>> pauseSeekEntries =
									psMetrics.listSeekEntries(streamTime,clockTime,streamHead);
			
			// An empty seek list becomes null, so the check below takes the pause-seek list on its
			// own.
			if(seekEntries!=null && seekEntries.size() <= 0)seekEntries = null;

			if(pauseSeekEntries!= null && pauseSeekEntries.size() > 0){
				if(seekEntries != null && seekEntries.size() > 0)
					seekEntries.addAll(pauseSeekEntries);
				else seekEntries = pauseSeekEntries;
			}
			
			if(seekEntries != null && seekEntries.size() > 0){
				// Sorts by the start clock each entry carries, which interleaves seeks and pause
				// seeks in time order; entries at 300 and 120 come out as 120, 300.
				Collections.sort(seekEntries,
				   new Comparator() {
						public int compareEntries(
								Pair2<String, Integer> o1,
								Pair2<String, Integer> o2) {
							return o1.second.compareTo(o2.second);
						}
						@Override
						public int compare(Object o1,Object o2){
							return compareEntries((Pair2<String, Integer>)o1,(Pair2<String, Integer>)o2);
						}
					});
			
				// Joins the labels with commas and drops the trailing one; the length check keeps
				// an empty join from writing the key.
				String listString = new String("");
				Iterator<Pair2<String,Integer>> iter = seekEntries.iterator();
				while(iter.hasNext()) {
					Pair2<String,Integer> p = iter.next();
					listString = listString + p.first + ",";
				}	
				if(listString.length() > 0)
				metrics.put(MetricKeys.pauseseeksession.toString(),
						listString.substring(0,listString.length()-1));
			}
		}
		
		if (metrics.containsKey(MetricKeys.fullscreenclocktime.toString())) {
			// While fullscreen, the current span is added to the accumulated total.
			if (fullscreen) {
				// With 4000 accumulated and a span that started at 10000, a call at 13000 reports
				// 7000.
				metrics.put(MetricKeys.fullscreenclocktime.toString(),
					Long.toString(fullscreenTime + currentStreamTime - fullscreenStartTime));
			} else {
				metrics.put(MetricKeys.fullscreenclocktime.toString(),
					Integer.toString(fullscreenTime));
			}
		}

		if(metrics.containsKey(MetricKeys.totalplayclocktime.toString())){
			try {
				// Parses the play time already in the map; a null or non-numeric value throws
				// NumberFormatException and skips the view check.
				int val = Integer.parseInt(metrics.get(MetricKeys.totalplayclocktime.toString()));
				float streamLength = 0.0f;
				try{
					if (mediaInfo != null) {
		    			streamLength = mediaInfo.length();
			    	} else streamLength = 0;
				}catch(Exception e){streamLength = 0.f;}

				com.akamai.playback.AnalyticsSession.log(LogLevel.DEBUG,
								"TotalPlayClockTime:"+val+":StrLen:"+streamLength);
				
				// A view is marked only for lengths strictly between 0 and 10000 and when play
				// time exceeds half the length; a length of 600 needs more than 300. A missing or
				// longer length never sets isview here.
				if ((streamLength < 10000) && (streamLength > 0)) {
					if (val > streamLength*0.5f) {
						metrics.put(MetricKeys.isview.toString(),"1");
					}
				}
			} catch (NumberFormatException e) {}
		}

		// Any isview of 1, whether set just above or already in the map, counts one visit view;
		// visitMetrics.lock guards the shared counter.
		if(metrics.containsKey(MetricKeys.isview.toString()) && 
				metrics.get(MetricKeys.isview.toString()).equals("1")){
			if (!viewCounted) {
				synchronized (visitMetrics.lock) {
				  visitMetrics.visitViews++;
				}
			}
			viewCounted = true;
		}

	} catch(Exception e){}
}

/**
 * Acts only on a change, so repeated calls with the same value neither restart nor double-count a
 * span; turning on at 1000 and off at 4000 adds 3000.
 */
public void setFullscreen(boolean fullscreen,long currentTime,float streamHead) {
	if (fullscreen && !this.fullscreen) {
		this.fullscreen = true;
		this.fullscreenStartTime = currentTime;
	} else if (!fullscreen && this.fullscreen) {
		this.fullscreen = false;
		this.fullscreenTime += (int)(currentTime-this.fullscreenStartTime);
	}
}

public boolean onPause(float position,long currentTime,float streamHead){	
	if(!enabled || stopped)return false;
	updateClock(currentTime,position);
	changeState(6,currentTime,streamHead);
	return true;
}

public boolean onInit(long currentStreamTime,float currentStreamHead){
	updateClock(currentStreamTime,currentStreamHead);
	// Only the initial state 12 moves to 0; any later call just advances the clock and returns
	// false.
	if(currentState==12){
		changeState(0,currentStreamTime,currentStreamHead);
		return true;
	}
	return false;
}

/**
 * Not guarded by enabled or stopped. It moves to 0 first if still initial, then to 2 when ready,
 * otherwise to 1.
 */
public boolean onPlayState(long currentStreamTime,float currentStreamHead,boolean ready){
	onInit(currentStreamTime,currentStreamHead);
	if(ready){
		changeState(2,currentStreamTime,currentStreamHead);
	}else {
		changeState(1,currentStreamTime,currentStreamHead);
	}
	return true;
}

public boolean onEnd(String endReason,long currentTime,float streamHead){
	if(!enabled || stopped)return false;
	updateClock(currentTime,streamHead);
	// Closes any ad as ended and moves to state 12 before the end state is entered; entering 8
	// then sets stopped and queues STOP.
	onAd(EventCodes.AD_END,currentTime,streamHead);	
	((EndMetrics)states[8]).endReason = endReason;
	changeState(8,currentTime,streamHead);
	return true;
}

public boolean onError(String errorReason,long currentTime,float streamHead){
	if(!enabled || stopped)return false;
	updateClock(currentTime,streamHead);
	// Same order as onEnd, but with an ad abort and state 9, which queues ERROR.
	onAd(EventCodes.AD_ABORT,currentTime,streamHead);	
	((ErrorState)states[9]).errorReason = errorReason;
	changeState(9,currentTime,streamHead);
	return true;
}

public void dispatchEvent(EventCodes.EventCode eventCode,String message) 
{
  com.akamai.playback.AnalyticsSession.log(LogLevel.DEBUG,"Dispatch Event :"+
		  "eventCode:"+eventCode.toString()
		  +":Message:"+message);
  // Called on the caller's own thread; with no listener the event is only logged.
  if(listener!=null){
		listener.onEvent(eventCode,message);
  }
}

/**
 * A resume inside a pause-seek session goes to the stall state 7 instead of playing.
 */
public boolean onResume(float position,long currentTime,float streamHead){
	if(!enabled || stopped)return false;

    updateClock(currentTime,position);

	if(pauseSeekSession){		
		changeState(7,currentTime,streamHead);
	}	
	else{
		changeState(4,currentTime,streamHead);
	}
		
	return true;	
}

public void onAd(int adType,long currentTime,float streamHead){
	try {
		AdState s = (AdState)states[11];
		updateClock(currentTime,streamHead);
		// After recording the ad event, the move to defaultState also clears any pause-seek
		// session; exceptions are swallowed.
		s.setAdEvent(adType,this.streamTime,this.clockTime,this.streamHead);
		changeState(defaultState,currentTime,streamHead);
	}catch (Exception e) {}
}

/**
 * Before the first play, a seek from state 0 or 1 goes to state 2. From state 4 or 6 it goes to
 * state 5. Anything else is ignored, but true is still returned.
 */
public boolean onSeekStart(long currentTime,float streamHead){
    if(!enabled || stopped)return false;
	updateClock(currentTime,streamHead);
	if((currentState==0 ||
		currentState==1) && !firstPlayDone )
	{
		changeState(2,currentTime,streamHead);
	} 
	else if(currentState==4 || currentState==6){
		changeState(5,currentTime,streamHead);
	}
	
	return true;
}

public boolean onSeekEnd(long currentTime,float streamHead,boolean paused){
    if(!enabled || stopped)return false;
	updateClock(currentTime,streamHead);
	// A seek that ends while in 5 returns to 6 if paused, otherwise to 4; from any other state the
	// seek end is treated as play start.
	if(currentState == 5){
		if(paused)
			changeState(6,currentTime,streamHead);
		else 
			changeState(4,currentTime,streamHead);
	}
	else {
		onPlayStarted(currentTime,streamHead);
	}
	return true;
}


/**
 * Reads the clock and play head already stored by updateClock; its currentTime and streamHead
 * arguments are not used, so callers update the clock first.
 */
public void changeState(int newState,long currentTime,float streamHead){

	// Leaving the ad state records an abort first, even when the new state is 11 again.
	if(currentState==11){
		AdState adState = (AdState)states[11];
		adState.setAdEvent(EventCodes.AD_ABORT,this.streamTime,this.clockTime,this.streamHead);		   
	}	
	// A session starts on 6 to 5 (a seek while paused) and survives 5 to 6 or 5 to 5 only while already set. Any other
	// transition clears it.
	if((currentState==6 && newState==5) ||
	   (pauseSeekSession && currentState==5 && 
			   (newState==6 || newState==5))){
		pauseSeekSession = true;
	}else 
		pauseSeekSession = false;
	
	com.akamai.playback.AnalyticsSession.log
		(LogLevel.DEBUG,"\nHave To Change State from :"+currentState+" to "+newState);	
	// currentState becomes whatever enter returns, and the log below reads timeSpent from the
	// index that leave returned.
	previousState = states[currentState].leave(newState,this.streamTime,this.clockTime,this.streamHead);
	currentState  = states[newState].enter(previousState,this.streamTime,this.clockTime,this.streamHead);

	com.akamai.playback.AnalyticsSession.log
		(LogLevel.DEBUG,"\nChanged State from:"+previousState+
		" to "+currentState+"\nTime spent at last state:"+
		states[previousState].timeSpent(this.streamTime,this.clockTime)+":PauseseekSession:"+pauseSeekSession);
	
	// Going from pause to seek (6 to 5) calls endPauseSeek; returning into pause within the
	// session (5 to 6) calls beginPauseSeek.
	if(pauseSeekSession){
		PauseSeekState pauseSeekState = (PauseSeekState)states[6];			
		if(previousState==6)
			pauseSeekState.endPauseSeek();
		else if(currentState == 6)
			pauseSeekState.beginPauseSeek();
	}
	
	// At most one event per transition: FIRSTPLAY and INIT fire once per machine, while STOP and
	// ERROR fire on entering 8 or 9.
	if(!firstPlayDone && newState==4) {
		firstPlayDone = true;
		queueEvent(EventCodes.EventCode.FIRSTPLAY,"Play has been Initialized for the first time");
	}else 
		if(newState == 8) {
			stopped = true;
			queueEvent(EventCodes.EventCode.STOP,"Play End has been called");	
		}
		else if(newState == 9){
			stopped = true;
			queueEvent(EventCodes.EventCode.ERROR,"Player has thrown an error");	
		}else if(!initDone&&newState==0) {
			initDone = true;
			queueEvent(EventCodes.EventCode.INIT,"Timer Initialized");
		}
}
	
public boolean onPauseEnd(long currentTime,float streamHead){
	if(!enabled || stopped)return false;

    updateClock(currentTime,streamHead);
	// From states 1, 2, 5 and 7 this goes to play. From state 6 it goes to state 7 or play
	// depending on the session. Other states are unchanged.
	if(currentState==5 || currentState == 2 ||
	   currentState==7 || currentState == 1)
	{		
		changeState(4,currentTime,streamHead);
	}else
		if(currentState==6 && pauseSeekSession){
			changeState(7,currentTime,streamHead);
		}else if(currentState==6 && !pauseSeekSession){
			changeState(4,currentTime,streamHead);
		}
	return true;
}

public boolean onStall(long currentTime,float streamHead){
	if(!enabled || stopped)return false;

    updateClock(currentTime,streamHead);
	// Other states, such as 0, 8 or 11, are left unchanged, but true is still returned.
	if( (currentState==4||
	    currentState==6||
		currentState==7||
		currentState == 1||
		currentState == 2||
		currentState == 5
		)){
		// Startup states pass through state 4 first, which can queue FIRSTPLAY, before reaching
		// state 7.
		if(currentState == 1 ||
			currentState  == 2)
			changeState(4,currentTime,streamHead);
		changeState(7,currentTime,streamHead);
	}
	return true;
}

/**
 * Moves to 4 from any state while enabled and not stopped, so the first call also queues
 * FIRSTPLAY.
 */
public boolean onPlayStarted(long currentTime,float streamHead){
	if(!enabled || stopped)return false;
    updateClock(currentTime,streamHead);
	changeState(4,currentTime,streamHead);
	return true;
}


public void updateClock(long currentTime,float streamHead){
 
	// A startTime of 1000 and a currentTime of 6000 give a clockTime of 5000.
	int newClockTime = (int)(currentTime-startTime);
	int newStreamTime = (int)(currentTime - streamStartTime);
		
	// A time before an origin or before the last clockTime leaves both counters unchanged, so they
	// never run backwards; the play head is always taken.
	if( newClockTime >= 0 && newClockTime >= this.clockTime && newStreamTime >=0){
		this.clockTime = newClockTime;
		this.streamTime = newStreamTime;
	}
	
	this.streamHead = streamHead;	
}

public void reset(long currentStreamTime,float currentStreamHead){
	updateClock(currentStreamTime,currentStreamHead);
	// States 0, 1, 2, 8 and 9 are not reset and keep their data; the reset states get times
	// measured before the stream origin moves.
	this.states[3].reset(this.streamTime,this.clockTime,this.streamHead);
	this.states[4].reset(this.streamTime,this.clockTime,this.streamHead);
	this.states[5].reset(this.streamTime,this.clockTime,this.streamHead);
	this.states[6].reset(this.streamTime,this.clockTime,this.streamHead);
	this.states[7].reset(this.streamTime,this.clockTime,this.streamHead);
	this.states[10].reset(this.streamTime,this.clockTime,this.streamHead);
	this.states[11].reset(this.streamTime,this.clockTime,this.streamHead);
	this.states[12].reset(this.streamTime,this.clockTime,this.streamHead);

	// An open fullscreen span restarts at the reset time, and the closed total is cleared.
	fullscreenStartTime = currentStreamTime;
	fullscreenTime = 0;
	streamStartTime = currentStreamTime;
	// Running updateClock again against the new origin brings streamTime to 0; clockTime is kept
	// because startTime is untouched.
	updateClock(currentStreamTime,currentStreamHead);
}

}
