/*
 * Android bound service that takes numbered commands from one registered client through a
 * Messenger, drives HlsClient to load playlists and fetch segments, and pushes each delivered
 * segment into the native media server behind NativeHelper. Playback follows ServiceState: message
 * 3 loads the playlist on an AsyncTask, its result moves the state to IS_MAIN_PLAY_LIST_OBTAINED,
 * message 5 starts downloading in IS_WAITING_FOR_START, and deliverSegment starts the native
 * server and enters IS_PLAYING once enough segments are processed. Seeks set pendingSeek and
 * seeking under a lock that deliverSegment also takes, so segments arriving during a seek are
 * filtered against the seek target. A self-reposting message 9 then reports queue, bandwidth and
 * end-of-stream status to the client every second.
 */
package com.akamai.media.hls;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;

import com.akamai.util.AndroidUtils;
import com.akamai.util.Logger;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HlsService extends Service implements PlaybackListener
{      
	/**
	 * Handles client commands and also carries the one-second status timer (message 9).
	 */
	final ServiceHandler handler = new ServiceHandler();
	final Messenger clientMessenger = new Messenger(handler);
	private NativeHelper nativeHelper;
	private HlsClient hlsClient;
	/**
	 * Set by message 1 and cleared by message 2; every outgoing send is skipped while it is null.
	 */
	private Messenger replyMessenger = null;		
	/**
	 * Taken from message 3 and passed as the start time to the first HlsClient.start after
	 * loading.
	 */
	private int startPosition = -1;
	/**
	 * Reset to 0 by stopPlayback and message 5; deliverSegment uses it to hold back the server
	 * start for one segment.
	 */
	private int cachedSamples = 0;
	/**
	 * Segments processed since the last reset; sent to the client as arg2 of message 8.
	 */
	private int segmentCount = 0;
	/**
	 * Holds the last highLimit passed to setBufferLimits, which HlsClient uses to report error
	 * codes; it is also sent with messages 4 and 19 and reset to 0 by message 5.
	 */
	private int currentVariant;
	private ServiceState state = ServiceState.IS_STOPPED;			
	/**
	 * Result of hlsClient.seekTo: its name is the segment URL deliverSegment waits for, and its
	 * weight is sent to the client in message 11 when playback restarts.
	 */
	private Attribute pendingSeek = null;
	/**
	 * True from a successful seek until the first matching segment after it has been processed.
	 */
	private boolean seeking = false;
	private Time lastPauseTime = new Time();
	/**
	 * hlsClient.getSegmentCount at pause time; reported as the DVR position when no current
	 * segment is known.
	 */
	private int pausePosition = 0;
	/**
	 * Countdown of processed segments after a seek before message 11 is sent; -1 means no
	 * countdown is running.
	 */
	private int cacheSizeTarget = -1;
	/**
	 * Limits message 19 to one send per playback; cleared on start and after a seek restart.
	 */
	private boolean endSent = false;
	/**
	 * Shared by seekTo and deliverSegment so pendingSeek, seeking and segment processing never
	 * interleave.
	 */
	private final Lock lock = new ReentrantLock();
	/**
	 * Last value sent in message 14, so an unchanged value is not sent again.
	 */
	private int lastBandwidth = -1;
	/**
	 * Set by message 21 and returned by getNetsessionMode.
	 */
	private int netsessionMode = 0;
		
	private enum ServiceState
	{
		IS_STOPPED,
		IS_MAIN_PLAY_LIST_OBTAINED,
		IS_WAITING_FOR_START,
		IS_PLAYING,
		IS_STOPPING
	};
	
	public HlsService()
	{
		nativeHelper = new NativeHelper();		
		hlsClient = new HlsClient(this);
	}	
	
	/**
	 * The lock is held throughout so deliverSegment sees pendingSeek and seeking change together.
	 * A failed seek to a nonzero position retries once at 0 through a recursive call, which the
	 * reentrant lock permits; a failed seek to 0 ends there.
	 */
	private void seekTo(int position)
	{		
		lock.lock();
		
		pendingSeek = hlsClient.seekTo(position);
		
		Logger.logDebug("Android SDK HW - Service", "Seek result is null: " + (pendingSeek == null));
		
		if (pendingSeek != null)
		{
			seeking = true;
		}
		else
		{
			Logger.logDebug("Android SDK HW - Service", "Error while seeking. Going to the start of the playback");
			
			if (position != 0)
				seekTo(0);			
		}
		
		lock.unlock();
	}
	
	/**
	 * IS_STOPPING marks the shutdown while it runs. With clearClient false the HlsClient keeps its
	 * downloader so a following start can carry over its state, as the bitrate switch does.
	 */
	private void stopPlayback(boolean clearClient)
	{
		state = ServiceState.IS_STOPPING;
		
		if (hlsClient != null)
			hlsClient.stop(clearClient);
		
		//Stop processing segments
		nativeHelper.stopServer();
		
		//reset counters
		cachedSamples = 0;
		segmentCount = 0;
		
		state = ServiceState.IS_STOPPED;		
	}
	
	/** Handler of incoming messages from clients. */
    class ServiceHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        { 
        	// msg.what selects the command; values without a case go to Handler's default
        	// handling.
        	switch (msg.what)
            {
        		
			// Replaces any earlier client; the log line still prints the previous messenger.
			case 1: // register client
				
				Logger.logDebug("Android SDK HW - Service", "New client connected" + replyMessenger);
				
				replyMessenger = msg.replyTo;								
								
				break;
				
			case 2: // unregister client
				
				Logger.logDebug("Android SDK HW - Service", "MSG_UNREGISTER_CLIENT");
				replyMessenger = null;
				stopPlayback(true);			
								
				break;
				
			case 3: // load main playlist

				// A load while anything else is active first tears that playback down completely.
				if (state != ServiceState.IS_STOPPED)
				{
					Logger.logDebug("Android SDK HW - Service",	"MSG_LOAD_MAIN_PLAYLIST: Invalid service state: " + state);
					
					//Stop any current playback
					stopPlayback(true);
				}				
				
				String url = msg.getData().getString("HlsServerUrl");	
				
				startPosition = msg.getData().getInt("StartPositionKey");
				
				// The playlist is fetched off this handler thread; PlaylistLoadTask hands the
				// result to sendMainPlaylist.
				PlaylistLoadTask task = new PlaylistLoadTask(HlsService.this);
				task.execute(url);											
				
				break;
				
			case 5: // player start
				
				// Start is only accepted right after a playlist load; otherwise the client gets
				// message 6 with arg1 -1, the same code deliverSegment uses for a failed server
				// start.
				if (state != ServiceState.IS_MAIN_PLAY_LIST_OBTAINED)
				{
					sendMessageWithArgs(6, -1, 0);
					break;
				}
				
				int variantIndex = msg.arg1;				
				
				state = ServiceState.IS_WAITING_FOR_START;
								
				// msg.arg1 is the bandwidth HlsClient matches against the playlist; startPosition
				// from message 3 is passed as the start time, with -1 for both segment positions.
				hlsClient.start(variantIndex, -1, -1, startPosition, true);
				
				//Reset counters
				cacheSizeTarget = -1;
				endSent = false;
				currentVariant = 0;
				cachedSamples = 0;
				segmentCount = 0;			
													
				break;
				
			case 15: // switch bitrate
				
				Logger.logDebug("Android SDK HW - Service", "MSG_SWITCH_BITRATE");							
				
				String currentPlayingPath = null;				
				
				// The native server's current segment URL, when the query returns 0, is mapped to
				// a downloader index; the restart below begins at that index minus one, so index 5
				// gives 4 and no URL gives -1 - 1 = -2.
				StatusInfo info = new StatusInfo();				
				
				if (nativeHelper.getCurrentPosition(info) == 0)					
					currentPlayingPath = info.message;						
				
				Logger.logDebug("Android SDK HW - Service", "Current playing path: " + currentPlayingPath);
				
				int switchIndex = -1;				
				
				if (currentPlayingPath != null)
					switchIndex = hlsClient.getVariantIndex(currentPlayingPath);			
				
				// Read before stopPlayback, because currentSegment returns null outside
				// IS_PLAYING.
				SegmentTimestamp r = currentSegment();
				
				int timestamp = -1;				
				
				// For DVR the segment's timestamp is passed on to start. Otherwise it goes only into the
				// stats and start gets -1.
				if (hlsClient.isDvr())				
				{
					if (r != null) 						
						timestamp = r.getTimestamp();

					sendStats(msg.arg1, -1);
				}					
				else				
				{
					// Without a known segment the stats report 0 for non-DVR streams.
					if (r != null) 					
						timestamp = r.getTimestamp();					
					else					
						timestamp = 0;	
					
					sendStats(msg.arg1, timestamp);
					timestamp = -1;
				}
					
				
				// Keeps the HlsClient downloader so start can copy its state; the last start
				// argument is isEndOfStream read from that stopped downloader.
				stopPlayback(false);
				state = ServiceState.IS_WAITING_FOR_START;
				
				hlsClient.start(msg.arg1, switchIndex - 1, timestamp, -1, hlsClient.isEndOfStream());
				
				Logger.logDebug("Android SDK HW - Service", "Switch command managed properly");		
				
				break;
				
			case 7: // player stop
				
				stopPlayback(true);
				
				break;
				
			case 12: // player paused
				
				Logger.logDebug("Android SDK HW - Service", "MSG_PLAYER_PAUSED");
				
				// Pause is recorded only while playing; on DVR streams before Honeycomb the native
				// side is also forced to pause.
				if (state == ServiceState.IS_PLAYING)
				{
					lastPauseTime.setToNow();
					pausePosition = hlsClient.getSegmentCount();
					
					if (hlsClient.isDvr() && !AndroidUtils.hasHoneycomb())
					{
						Logger.logDebug("Android SDK HW - Service", "Forcing pause");
						nativeHelper.forcePause();
					}
					
				}
				
				break;
				
			case 13: // player resumed
				
				Logger.logDebug("Android SDK HW - Service", "MSG_PLAYER_RESUMED");
				
				Time currentTime = new Time();
				
				currentTime.setToNow();				
				
				// The paused duration is only logged; every resume sends message 20 to the client
				// whatever its value.
				long seconds = (currentTime.toMillis(true) - lastPauseTime.toMillis(true)) / 1000;
				
				Logger.logDebug("Android SDK HW - Service", "Paused during " + seconds + " second, less then " + pausePosition + ". Continue from last position");				
				
				sendMessageWithArgs(20, 0, 0);			
				
				if (hlsClient.isDvr() && !AndroidUtils.hasHoneycomb())
				{
					Logger.logDebug("Android SDK HW - Service", "Forcing resuming");
					nativeHelper.forceResume();
				}				
				
				break;
				
			case 16: // get position info
				
				Message m = Message.obtain(null, 17);
				
				Bundle d1 = new Bundle();
				
				String url1 = null;				
				
				StatusInfo info2 = new StatusInfo();				
				
				if (nativeHelper.getCurrentPosition(info2) == 0)					
					url1 = info2.message;									
				
				
				// DVR replies carry a position and a date: the current segment's timestamp and
				// last-loaded time, or pausePosition and the current time when no segment is
				// known, for example outside IS_PLAYING. Other streams carry the downloader's
				// current offset instead.
				if (hlsClient.isDvr())				
				{
					SegmentTimestamp r1 = currentSegment();
					
					if (r1 == null)
					{
						Date now = new Date();						
						
						d1.putInt("DVRPositionKey", pausePosition);						
						
						d1.putLong("DatePositionKey", now.getTime());
					}					
					else
					{
						Date lastLoaded = r1.getLastLoaded(); 					
						
						if (lastLoaded == null)
							lastLoaded = new Date();					
						
						d1.putInt("DVRPositionKey", r1.getTimestamp());						
						
						d1.putLong("DatePositionKey", lastLoaded.getTime());						
					}
				}
				else				
				{
					int offset = getStartOffset();
					
					d1.putInt("StartOffsetPositionKey", offset);
				}				
														
				d1.putString("CurrentSegmentUrlKey", url1);
				
				m.setData(d1);
				
		        try			        
				{					
		        	if (replyMessenger != null)		        		
		        		replyMessenger.send(m);  						
				}			        
				catch (RemoteException e)			        
				{					
		        	Logger.logError("Android SDK HW - Service", "Failed to send MSG_GET_POSITION_RESULT message to the client");					
				}				
				
				break;				
			
			case 10: // player seek
				
				int timePosition = msg.arg1;
				
				Logger.logDebug("Android SDK HW - Service", "MSG_PLAYER_SEEK: " + timePosition);				
				
				seekTo(timePosition);
				
				break;			
				
			case 9: // queued segments timer
					
				// The timer stops once no client is registered when it fires.
				if (replyMessenger != null)				
				{
					//
					//Resend this message every 1 second to the client
					//
					
					Message completeMessage = obtainMessage(9);					
								
					// Read before the queue report; notifyClientBandwidth sends it only when it is
					// nonzero and differs from the last value.
					int currentSequence = getSequenceNumber();
					
					sendMessageDelayed(completeMessage, 1000);				
					
					sendNumberOfQueuedSegments(getBuffersInQueue(), getSegmentCount(), hlsClient.getQueueSize());
					
					notifyClientBandwidth(currentSequence);
					
					//
					//if it is playback finished, send end of playback message
					//
					if (nativeHelper.isPlaybackFinished() && hlsClient.getQueueSize() == 0)
					{
						notifyEndOfStream();					
					}	
				}				
				
				break;	
				
			case 21: // change netsession mode
                Logger.logDebug("Android SDK HW - Service", "Changing netsession mode to: " + msg.arg1);
                netsessionMode = msg.arg1;
			    break;			
			
			default:
				super.handleMessage(msg);
            }
        }
        
        /**
         * Message 18: arg1 is the new bandwidth and arg2 the buffered value chosen by the switch
         * case.
         */
        private void sendStats(int newBandwidth, int bufferedSize)
        {        	
        	sendMessageWithArgs(18, newBandwidth, bufferedSize);        	
        }
    }
    
    /**
     * doInBackground runs on an AsyncTask worker thread; onPostExecute runs on the main thread and
     * forwards the array, which is null on failure.
     */
    private class PlaylistLoadTask extends AsyncTask<String, Void, VariantItem[]>
	{
		private HlsService service;
		
		public PlaylistLoadTask(HlsService srv)
		{
			service = srv;
		}
		
		@Override
		protected VariantItem[] doInBackground(String... params)
		{		
			String url = params[0];
			VariantItem[] bandwidths = service.loadMainPlaylist(url);						
				
			return bandwidths;
		}
		
		protected void onPostExecute(VariantItem[] result)
		{
			Logger.logDebug("Android SDK HW - Service", "onPostExecute");
			
			service.sendMainPlaylist(result);
			
			super.onPostExecute(result);
		}
	}
    
	public int getSegmentCount()
	{
		return segmentCount;		
	}
	
	/**
	 * Message 8 carries the native queue size in arg1 and segmentCount in arg2, plus the
	 * downloader's remaining count and the native last PTS in the bundle.
	 */
	public void sendNumberOfQueuedSegments(int queueSize, int currentSegmentSequence, int segmentsInPlaylistNumber)
	{
		if (replyMessenger == null)
			return;
		
		
		Bundle b = new Bundle();
		Message m = Message.obtain(null, 8, queueSize, currentSegmentSequence);
		
		//Remaining buffers put into Media Server Query
		
		//Remaining to download in the Segments Downloader thread
		b.putInt("BuffersToDownloadPositionKey", segmentsInPlaylistNumber);
		b.putLong("LastPtsPositionKey", nativeHelper.getLastPTS());
		m.setData(b);
		
		try
		{		
			replyMessenger.send(m);
		}
		catch (Exception e)
		{
			Logger.logError("Android SDK HW - Service", "Error sending messsage. sendNumberOfQueuedSegments");
			e.printStackTrace();
		}
	}
	
	/**
	 * arg1 0 means success with the variants attached; arg1 1 means failure with currentVariant in
	 * arg2, which holds the HTTP code or parser error code HlsClient just passed to
	 * setBufferLimits.
	 */
	public void sendMainPlaylist(VariantItem[] bandwidths)
	{
		Message m = Message.obtain(null, 4);		
		
		if (bandwidths != null)
		{
			m.arg1 = 0;
			Bundle b = new Bundle();
			b.putParcelableArray("Bandwidths", bandwidths);
			m.setData(b);			
			
			// The state advances even with no client registered; a failed send puts it back to
			// IS_STOPPED.
			state = ServiceState.IS_MAIN_PLAY_LIST_OBTAINED;
		}
		else
		{
			m.arg1 = 1;
			m.arg2 = currentVariant;
		}
		
		if (replyMessenger != null)
		{
			try
			{
				replyMessenger.send(m);					
			}
			catch (RemoteException e)
			{
				Logger.logError("Android SDK HW - Service", "Failed to send MSG_MAIN_PLAYLIST_IS_LOADED message to the client");
				state = ServiceState.IS_STOPPED;
			}			
		}	
	}
	
	/**
	 * Returns false only when the send throws; with no client it returns true without sending.
	 */
	private boolean sendSegmentDownloaded(int eventId, String name, byte[] data)
	{				
		boolean result = true;
		
		if (replyMessenger != null)		    
		{					           
        	Message m = Message.obtain(null, eventId);		        		    
        	Bundle d = new Bundle();		       		
        	
        	d.putString("SegmentDownloadedUrlKey", name);			
			d.putByteArray("SegmentDownloadedDataKey", data);			
			m.setData(d);		
		    
		    try			        
		    {					
		    	replyMessenger.send(m);			            
		    }			        
		    catch (RemoteException e)			        
		    {					
		    	Logger.logError("Android SDK HW - Service", "Failed to send message to the client");		    	
		    	e.printStackTrace();					
		    	
		    	result = false;
		    }
		}	
		
		return result;		
	}
	
	/**
	 * Same contract as sendSegmentDownloaded: true when no client is registered, false only on a
	 * RemoteException; the seek restart in deliverSegment depends on this.
	 */
	private boolean sendMessageWithArgs(int command, int arg1, int arg2)
	{		
		boolean result = true;		
		
		if (replyMessenger != null)		    
		{					           
        	Message m = Message.obtain(null, command);		        
        	m.arg1 = arg1;
			m.arg2 = arg2;
		    
		    try			        
		    {					
		    	replyMessenger.send(m);			            
		    }			        
		    catch (RemoteException e)			        
		    {					
		    	Logger.logError("Android SDK HW - Service", "Failed to send message to the client");		    	
		    	e.printStackTrace();					
		    	
		    	result = false;
		    }
		}	
		
		return result;		
	}
	
	/**
	 * For example, sequence values 0, 3, 3, 4 on successive ticks send message 14 for 3 and 4
	 * only; the bundle carries getPositionMillis, which is the downloader's byte total, and
	 * lastBandwidth is updated even if the send failed.
	 */
	private void notifyClientBandwidth(int currentSequence)
	{
		if (replyMessenger == null)
			return;
		
		if (currentSequence == lastBandwidth || currentSequence == 0)
			return;		
		
		Bundle bundle = new Bundle();
		Message m = Message.obtain(null, 14, currentSequence, 0);
		
		long length = 0;
		
		if (hlsClient != null)
			length = hlsClient.getPositionMillis();
		
		bundle.putLong("BytesLenPositionKey", length);
		
		m.setData(bundle);
		
		try
		{		
			replyMessenger.send(m);
		}
		catch (Exception e)
		{
			Logger.logError("Android SDK HW - Service", "Error sending messsage. notifyClientBandwidth");
			e.printStackTrace();
		}
		
		lastBandwidth = currentSequence;			
	}
	
	private void notifyEndOfStream()
	{
		// endSent is set before sending, so a failed send is not retried.
		if (replyMessenger != null && !endSent)		    
		{
			endSent = true;				
			
        	sendMessageWithArgs(19, currentVariant, 0);			
		}			
	}
	
	/**
	 * Returns null unless playing and the native position query returns 0; the reported message
	 * and code are looked up as segment URL and sequence.
	 */
	private SegmentTimestamp currentSegment()
	{
		SegmentTimestamp result = null;
		
		if (state == ServiceState.IS_PLAYING)
		{		
			StatusInfo info = new StatusInfo();
			
			int functionCode = nativeHelper.getCurrentPosition(info);		    				
			
			if (functionCode == 0)
			{
				result = hlsClient.getSegmentInfo(info.message, info.code);
			}
		}
		
		return result;
	}
	
	private int getStartOffset()
	{
		int offset = 0;		
		
		if (hlsClient != null)
			offset = hlsClient.getSegmentOffset();		
		
		return offset;
	}
	
	public int getSequenceNumber()
	{		
		return hlsClient.getSequenceNumber();		
	}
	
	//
	// PlaybackListener implementation
	//		
	@Override
        public boolean deliverSegment(String url, byte[] data, int sequence, boolean firstSegment, boolean lastSegment, int subSequence, int offset, boolean refreshWindowSize)
	{
        // Every delivered segment is first forwarded to the client as message 23, even when it is
        // then ignored. Returns false when not waiting for start or playing, or when processing
        // fails; segments dropped during a seek still return true.
        int returnCode = 0;
	
		sendSegmentDownloaded(23, url, data);	
		
		if (state != ServiceState.IS_PLAYING && state != ServiceState.IS_WAITING_FOR_START)
		{
		    return false;
		}
	
		// Held until each return below, every one of which unlocks first.
		lock.lock();			
		if (pendingSeek != null)
			Logger.logDebug("Android SDK HW - Service", "Seeking pending: " + seeking + ".  SegmentUrl: " + pendingSeek.name + " . url: " + url);
		
		//Process the segment unless a seek is waiting for another one
		if (seeking == false || (pendingSeek == null) || pendingSeek.name.equalsIgnoreCase(url))
		{
			// While seeking with a target set, only a segment whose URL matches it
			// case-insensitively gets here.
			Logger.logDebug("Android SDK HW - Service", "Samples in cache: " + cachedSamples + " Next Url: " + url + " - State: " + state);
		
			// Process the segment buffer		
			Logger.logDebug("Android SDK HW - Service", "Process buffer. Size: " + data.length);			
							
			//try 3 times	
			for (int i = 0; i < 3; i++)
			{				
				// Up to three attempts with a 200 ms sleep after each failure, so a segment that
				// never processes holds the lock for about 600 ms; seeking is passed as the
				// discontinue flag.
				returnCode = nativeHelper.processSegment(url, data, seeking);
				if (returnCode != 0)
				{
					Logger.logDebug("Android SDK HW - Service", "Error processing the segment! Retries: " + i);
					try 
					{
						Thread.sleep(200);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				else
				{
					if (i > 0)
						Logger.logDebug("Android SDK HW - Service", "Recovered from error!");
					break;
				}
			}			
			
			if (returnCode == 0)
			{
				segmentCount ++;					
							
				// Only counts while below 1, so after each reset the first processed segment
				// returns here and the second reaches the start or seek handling.
				if (cachedSamples < 1)
				{
					//not yet
					cachedSamples ++;
					
					lock.unlock();					
					return true;
				}
				
				if (state == ServiceState.IS_WAITING_FOR_START)
				{						
					//Just start
					Logger.logDebug("Android SDK HW - Service", String.format("Starting Server. Port: %d, Duration: %d seconds", 7655, hlsClient.getSegmentCount()));
					
					// Port 7655 is fixed; duration is 0 for DVR and the HlsClient segment count
					// otherwise. If startServer fails the state stays IS_WAITING_FOR_START, so the
					// next processed segment tries again.
					returnCode = nativeHelper.startServer(7655, hlsClient.isDvr() ? 0 : hlsClient.getSegmentCount());					
										
					int variantCount = -1;	
					int duration = 0;
					
					if (returnCode == 0)					
					{
						state = ServiceState.IS_PLAYING;
						
						if (hlsClient.isDvr())
						{
							duration = hlsClient.getDuration(); 
							variantCount = 0;
						}
						else
						{
							duration = hlsClient.getSegmentCount();
							variantCount = 1;
						}
					}
						
							
					//Notify the client
					Logger.logDebug("Android SDK HW - Service", "Sending start command to the media client. Result: " + variantCount);
					
					// arg1 is -1 on failure, 0 for DVR and 1 otherwise; arg2 is the duration.
					sendMessageWithArgs(6, variantCount, duration);						
					
					//Send queued segments periodically
					Message completeMessage = handler.obtainMessage(9);					
					
					// Starts the one-second status timer handled by message 9.
					handler.sendMessageDelayed(completeMessage, 1000);
				}
				else
				{	
					//
					//Samples in cache
					//
					
					if (seeking)
					{
						Logger.logDebug("Android SDK HW - Service", "Seeking pending. Setting cache size: 1");
						// Trace: the first matching segment sets 3 and the decrement below makes
						// it 2, the next two make it 1 and 0, so message 11 goes out on the third
						// segment after the seek unless the download queue empties first.
						cacheSizeTarget = 3;
						seeking = false;
					}
					
					if (cacheSizeTarget > 0)
						cacheSizeTarget --;						
					
					if (pendingSeek != null)
					{
						if (cacheSizeTarget == 0 || hlsClient.getQueueSize() == 0)
						{
							cacheSizeTarget = -1;
							
							Logger.logDebug("Android SDK HW - Service", "Restarting playback after a seeking operation");							
														
							// The seek only completes on a successful send or with no client;
							// otherwise pendingSeek stays set and isReady keeps returning true.
							if (sendMessageWithArgs(11, pendingSeek.weight, 0))
							{																																							
								pendingSeek = null;
								endSent = false;
							}
						}					
					}
				}				
			}
			else
			{
				Logger.logError("Android SDK HW - Service", "Failed to process the media segment");				
				
				// Sent through setBufferLimits as message 22 with arg1 currentVariant and arg2 6.
				setBufferLimits(6, currentVariant);
			}
			
			lock.unlock();			
			
			return returnCode == 0;		    
		}		
		
		Logger.logDebug("Android SDK HW - Service", "Seeking pending. No processing segment: " + url);		
		
		// Segments skipped during a seek still count as delivered.
		lock.unlock();		
		
		return true;		
	}
	
	public VariantItem[] loadMainPlaylist(String url)
	{
		return hlsClient.loadMainPlaylist(url);
	}

	@Override
	public void setBufferLimits(int lowLimit, int highLimit)
	{
		// highLimit is stored and sent first, so message 22 has arg1 highLimit and arg2 lowLimit.
		currentVariant = highLimit;
		sendMessageWithArgs(22, highLimit, lowLimit);
	}

	@Override
        public int getBandwidth()
	{
		return 0;
	}

	@Override
	public int getBuffersInQueue()
	{
		return nativeHelper.getBuffersInQueue();
	}

	@Override
	public int getNetsessionMode()
	{
	    return netsessionMode;
	}

	@Override
        public boolean isReady()
	{
		// True while a seek is waiting for its restart message.
		return pendingSeek != null;
	}
	
	//
	// Service overridings
	//

        @Override
	public IBinder onBind(Intent intent)
	{
		// Clients reach the service only through the Messenger that wraps handler.
		return clientMessenger.getBinder();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();				
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{		
		stopPlayback(true);
		stopSelf();
		// Unbinding stops playback and ends the service; returning false means Android will not
		// call onRebind.
		return false;
	}	
}
