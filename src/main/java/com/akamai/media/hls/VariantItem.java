/*
 * An immutable variant description. Null codec or profile strings become empty strings, so the
 * formatting methods test length without null checks. compareTo orders by bandwidth alone, so two
 * variants with equal bandwidth compare as equal even when their resolutions differ. writeToParcel
 * writes the six fields in constructor order, and CREATOR reads them back in that same order.
 */
package com.akamai.media.hls;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One variant of a master playlist: its bandwidth (bit/s), resolution and codecs. Sorts by bandwidth, lowest first.
 */
public class VariantItem implements Comparable<VariantItem>, Parcelable {

	private final int bandwidth;
	private final int width;
	private final int height;
	private final String videoCodec;
	private final String profile;
	private final String audioCodec;

	public VariantItem(int bandwidth, int width, int height, String videoCodec, String profile, String audioCodec) {
		this.bandwidth = bandwidth;
		this.width = width;
		this.height = height;
		this.videoCodec = videoCodec == null ? "" : videoCodec;
		this.profile = profile == null ? "" : profile;
		this.audioCodec = audioCodec == null ? "" : audioCodec;
	}

	public int getBandwidth() {
		return bandwidth;
	}

	public int getBitrate() {
		return bandwidth;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getProfile() {
		return profile;
	}

	// "WxH", or "" when the playlist gave no RESOLUTION
	public String getResolution() {
		// Both sides must be positive; a single missing side, such as width 1280 and height 0,
		// also gives "".
		return width > 0 && height > 0 ? width + "x" + height : "";
	}

	// the video and audio codec names that are known, comma separated; "" when none
	public String getCodecs() {
		if (videoCodec.length() == 0) return audioCodec;
		// For example, avc1.4d401f and mp4a.40.2 give "avc1.4d401f,mp4a.40.2", and audio alone
		// gives just the audio name.
		return audioCodec.length() == 0 ? videoCodec : videoCodec + "," + audioCodec;
	}

	@Override
	public int compareTo(VariantItem other) {
		return Integer.compare(bandwidth, other.bandwidth);
	}

	@Override
	public String toString() {
		String res = getResolution();
		String codecs = getCodecs();
		// Each part is added only when it is non-empty, giving for example "800000 bps 640x360
		// avc1,mp4a high".
		return bandwidth + " bps" + (res.length() > 0 ? " " + res : "")
				+ (codecs.length() > 0 ? " " + codecs : "") + (profile.length() > 0 ? " " + profile : "");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(bandwidth);
		out.writeInt(width);
		out.writeInt(height);
		out.writeString(videoCodec);
		out.writeString(profile);
		out.writeString(audioCodec);
	}

	public static final Parcelable.Creator<VariantItem> CREATOR = new Parcelable.Creator<VariantItem>() {
		@Override
		public VariantItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, which matches writeToParcel's order;
			// changing either order breaks the round trip.
			return new VariantItem(in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public VariantItem[] newArray(int size) {
			return new VariantItem[size];
		}
	};
}
