/*
 * The constant names are the exact keys sent, because AnalyticsSession uses toString(), so
 * renaming a constant changes the beacon. The first group describes one title; the second
 * describes the whole visit.
 */
package com.akamai.playback;

/**
 * Names of the values a beacon carries. The states fill only the keys already present in the map.
 */
public enum MetricKeys {
	// per title
	playerstate, startuptime, outlierstartuptime, loginterval, currentclocktime, currentstreamtime,
	bucketlength, pauseseeksession, fullscreenclocktime, totalplayclocktime, isview, endofstream,
	endreasoncode, errorreason, seekcount, seekintervalsasstring, seektime, bucketseeks, bucketforwardseeks,
	bucketbackwardseeks, switchcount, pausetime, rebuffercount, rebuffertime, adstartcount, adabandoncount,
	adplayclocktime,
	// per visit
	visitattempts, visitplays, visitviews, visiterrors, visitinterval, visitplayclocktime, visitplaystreamtime,
	visitrebuffercount, visitrebuffertime, visitstartuperrors, visituniquetitles, visitadplayclocktime,
	visitadabandoncount, visitadstartcount, visitmaxpersistentbitratebucket
}
