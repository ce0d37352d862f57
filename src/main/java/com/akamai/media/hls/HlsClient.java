/*
 * Fetches an HLS master or media playlist over HTTP into a PlaylistParser and reports its variants
 * as VariantItem entries. On start it builds a SegmentsDownloader for the requested bandwidth,
 * which receives the PlaybackListener and takes over the downloading. loadMainPlaylist has to
 * leave the parser valid before start can succeed, and cookies from the playlist response are
 * handed to every downloader created after it. A new downloader is seeded with the old one's
 * getPlaylist, getCurrentOffset, getInitialBandwidth and getPendingSeek values, so stop(false)
 * followed by start continues a session while stop(true) discards it. Most remaining getters
 * forward to the current downloader and return a fixed fallback when there is none.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.media.hls.download.StringHttpDownloader;
import com.akamai.util.AndroidUtils;
import com.akamai.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

public class HlsClient
{	
	private PlaylistParser playlistManager = null;
	/**
	 * Current downloader; null before the first start and after stop(true), while stop(false)
	 * keeps it so the next start can copy its state.
	 */
	private SegmentsDownloader session = null;
	/**
	 * Cookies captured from the last successful playlist download; null until then and cleared by
	 * stop(true).
	 */
	private Hashtable<String, String> sessionKeys = null;
	private PlaybackListener listener;
	
	public HlsClient(PlaybackListener cb)
	{
		listener = cb;
		playlistManager = new PlaylistParser();
	}
	
	
	/**
	 * True when exactly one of the two URLs is https, meaning the redirect switched between http
	 * and https; an http to http redirect returns false and is simply adopted as the new URL.
	 */
	private boolean isDifferentRedirect(String originalUrl, String redirectedUrl)
	{
		boolean result = (AndroidUtils.isHttps(redirectedUrl) && !AndroidUtils.isHttps(originalUrl)) 
				|| 
		(!AndroidUtils.isHttps(redirectedUrl) && (AndroidUtils.isHttps(originalUrl)));
		
		return result;				
	}	
	
	/**
	 * Only signals the downloader to stop; the object stays in session so start can still read its
	 * state afterwards.
	 */
	private synchronized void stopDownloader()
	{		
		Logger.logDebug("Android SDK HW - HlsClient", "stopDownloaderThread");	
		
		if (session != null)
			session.stopDownloader();	
	}
	
	/**
	 * Returns the downloader's getDuration value, or 0 when there is no downloader; most getters
	 * below follow the same pattern with 0, -1, false or null as the fallback.
	 */
	public int getSegmentCount()
	{
		return session != null ? session.getDuration() : 0;		
	}
	
	public SegmentTimestamp getSegmentInfo(String url, int sequence)
	{
		return session != null ? session.getSegmentTimestamp(url, sequence) : null;
	}
	
	/**
	 * Returns the downloader's seekTo2 result, or null with no downloader; HlsService treats null
	 * as a failed seek.
	 */
	public Attribute seekTo(int time_seconds)
	{
		Attribute result = null;
		
		if (session != null)
		{
			Logger.logDebug("Android SDK HW - HlsClient", "seekTo:" + time_seconds);
		
			result = session.seekTo2(time_seconds);
		}
		
		return result;
	}
	
	public void stop(boolean clearClient)
	{
		Logger.logDebug("Android SDK HW - HlsClient", "stop");
		
		stopDownloader();		
		
		if (clearClient)
		{
			session = null;
			sessionKeys = null;
		}
	}
	
	/**
	 * The first playlist entry whose bandwidth equals the argument exactly becomes the primary URL
	 * and the second such entry the secondary; further matches are ignored. With no match it
	 * returns false and leaves any running downloader untouched.
	 */
	public boolean start(int bandwidth, int firstSegmentSequence, int firstSegmentScaledIndex, int timeSeconds, boolean waitForNextSegment)
	{
		boolean result = false;		
		
		Logger.logDebug("Android SDK HW - HlsClient", "start. Bandwidth: " + bandwidth);		
				
		if (playlistManager.isValid())
		{	
			ArrayList<SegmentInfo> segmentsArray = playlistManager.getSegments();
						
			if (segmentsArray != null)
			{
				String primaryUrl = null;
				String secondaryUrl = null;				
				
				for (int i = 0; i < segmentsArray.size(); i++)
				{
					SegmentInfo segmentInfo = segmentsArray.get(i);					
					
					if (segmentInfo.getBandwidth() == bandwidth)
					{
						if (primaryUrl == null)
						{
							primaryUrl = segmentInfo.getUrl();
						}
						else
						{
							secondaryUrl = segmentInfo.getUrl();							
							
							//done, get out of this loop
							break;
						}
					}								
				}				
				
				if (primaryUrl != null)
				{					
					// The old downloader is stopped before its state is read and passed to the new
					// one; on the first call the carried values keep their defaults of null, 0, 0
					// and -1.
					stopDownloader();			
					
					PlaylistParser lastPlaylist = null;
					int juice = 0;
					int position = 0;
					int pendingSeek = -1;					
										
					if (session != null)
					{
						lastPlaylist = session.getPlaylist();
						juice = session.getCurrentOffset();
						position = session.getInitialBandwidth();					
						pendingSeek = session.getPendingSeek();
					}
					
					session = new SegmentsDownloader(listener, primaryUrl, secondaryUrl, sessionKeys, lastPlaylist, juice, position, pendingSeek);					
					
					session.start(firstSegmentSequence, firstSegmentScaledIndex, timeSeconds, waitForNextSegment);										
					
					result = true;					
				}					
			}
		}
		
		return result;		
	}
	
	/**
	 * Returns null on failure after reporting through listener.setBufferLimits: (0, HTTP response
	 * code) when the download fails, (-1, parser error code) when the playlist is invalid.
	 */
	public VariantItem[] loadMainPlaylist(String url)
	{	
		VariantItem[] bandwidthsList = null;		
		
		Log.i("Android SDK HW - HlsClient", "loadMainPlaylist. URL: " + url);
		
		StringHttpDownloader httpClient = new StringHttpDownloader();
		
		String tmpResponse = (String)httpClient.load(url, null, true);
		
		if (tmpResponse == null)
		{
			Log.e("Android SDK HW - HlsClient", "Failed to load " + url);		    

			listener.setBufferLimits(0, httpClient.getResponseCode());
		}
		else
		{			
			Log.i("Android SDK HW - HlsClient", "Main play list downloaded, String of length " + tmpResponse.length());			
			
			sessionKeys = httpClient.getCookies();				
		
			String processedUrl = httpClient.getProcessedUrl();			
		
			Log.i("Android SDK HW - HlsClient", "processedURL <" + processedUrl + ">");				
			
			if (processedUrl != null)
			{
				// A change of scheme triggers a full recursive reload from the redirected URL,
				// whose result is returned as is; otherwise the redirected URL replaces the
				// original for parsing.
				if (isDifferentRedirect(url, processedUrl))
				{
					Log.i("Android SDK HW - HlsClient", "Redirecting from <" + url + "> to <" + processedUrl + ">");					
					
					//the protocol changed, load again from the redirected URL
					bandwidthsList = loadMainPlaylist(processedUrl);
					
					return bandwidthsList;					
				}
				else
				{
					url = processedUrl;
				} 
			}			
		
			playlistManager.load(url, tmpResponse, sessionKeys);		
		
			if (playlistManager.isValid())
			{				
				//
				//Convert a play-list with segments to a main_play_list with a single variant
				//				  
				if (playlistManager.isMaster() == false)
				{	
					playlistManager.clear();	
					playlistManager.addVariant(url, 1);
				}
					
				ArrayList<SegmentInfo> segments = playlistManager.getSegments();
				
				if (segments != null)
				{
					// One VariantItem per parser entry, in the parser's order, so indexes in the
					// returned array match those of getSegments.
					bandwidthsList = new VariantItem[segments.size()];
					
					for (int i = 0; i < segments.size(); i ++)
					{
						SegmentInfo segmentInfo = segments.get(i);
						
						VariantItem bandwidthItem = new VariantItem(segmentInfo.getBandwidth(), segmentInfo.getWidth(), segmentInfo.getHeight(), segmentInfo.getVideoCodec(), segmentInfo.getProfile(), segmentInfo.getAudioCodec());
						bandwidthsList[i] = bandwidthItem;	
						
						segmentInfo.logDetails();						
					}										
				}		
			}
			else
			{
				listener.setBufferLimits(-1, playlistManager.getErrorCode());
			}
		}
		
		return bandwidthsList;		
	}	
	
	public int getDuration()
	{
		return session != null ? session.getLiveDuration() : 0;		
	}	
	
	public int getVariantIndex(String name)
	{
		return session != null ? session.getSegmentSequence(name) : -1;		
	}	
	
	public int getQueueSize()
	{
		return session != null ? session.getRemainingSegments() : 0;		 
	}
	
	public long getPositionMillis()
	{
		return session != null ? session.getTotalBytes() : 0;		
	}
	
	/**
	 * Unlike the other getters this reports true when no downloader exists; with one it returns
	 * its isPrimary value.
	 */
	public boolean isEndOfStream()
	{
		return session != null ? session.isPrimary() : true;
	}

	public boolean isDvr()
	{
		return session != null ? session.isLive() : false;		
	}	
	
	public int getSequenceNumber()
	{
		return session != null ? session.getDownloadedSegments() : 0;		
	}

	public int getSegmentOffset()
	{
		return session != null ? session.getCurrentOffset() : 0;
	}

	public int getBufferedSegments()
	{
		return session != null ? session.getInitialBandwidth() : 0;
	}
}
