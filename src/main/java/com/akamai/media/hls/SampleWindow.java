/*
 * Keeps a short window of recent int samples and returns their integer mean, 0 when empty; add and
 * average synchronize on the list.
 */
package com.akamai.media.hls;

import java.util.LinkedList;

public class SampleWindow
{
	private LinkedList<Integer> samples = new LinkedList<Integer>();
	
	public SampleWindow()
	{
		
	}
	
	public int average()
	{
		int result = 0;	
		
		synchronized (samples)
		{
			for (int i = 0; i < samples.size(); i++)
			{
				result += samples.get(i);
			}
			
			if (samples.size() > 0)
				result = result / samples.size();
		}
		
		return result;
	}
	
	public void add(int sample)
	{
		synchronized (samples)
		{
			samples.add(sample);		
			
			// Removing at size 5 caps the window at four samples: adding 10, 20, 30, 40, 50 leaves
			// 20 to 50, averaging 35.
			if (samples.size() >= 5)
				samples.remove(0);			
		}
	}
	
	public void clear()
	{
		samples.clear();
	}
}
