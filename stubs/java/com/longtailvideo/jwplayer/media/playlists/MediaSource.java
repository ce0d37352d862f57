// Stand-in for the JW Player Android SDK 2.x (not served): one source of a playlist item. The app
// only names the type (a list it never fills), so it has no members here.
package com.longtailvideo.jwplayer.media.playlists;

public class MediaSource {
}
