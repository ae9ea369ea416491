/*
 * Describes one video item for the media lists, exposing its thumbnail as the image URL and its
 * name as the title for MediaItem callers. Its fields travel through a Parcel in one fixed order
 * shared by writeToParcel and the Parcel constructor. Two videos are judged equal by their id
 * alone.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Video extends MediaItem {

	String videoId;
	String issueSourceCreated;
	String thumbnailURL;
	String name, playerKey, playerId, playlistId;

	public String getPlayerId() {
		return playerId;
	}

	public String getPlayerKey() {
		return playerKey;
	}

	public String getPlaylistId() {
		return playlistId;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public Video() {

	}

	/**
	 * Reads the same eight values that writeToParcel writes, in the same order. This includes
	 * position, which this class does not declare itself.
	 */
	public Video(Parcel in) {
		this.videoId = in.readString();
		this.issueSourceCreated = in.readString();
		this.thumbnailURL = in.readString();
		this.name = in.readString();
		this.position = in.readInt();
		this.playerKey = in.readString();
		this.playerId = in.readString();
		this.playlistId = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public String getName() {
		return name;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(videoId);
		dest.writeString(issueSourceCreated);
		dest.writeString(thumbnailURL);
		dest.writeString(name);
		dest.writeInt(position);
		dest.writeString(playerKey);
		dest.writeString(playerId);
		dest.writeString(playlistId);
	}

	public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
		public Video createFromParcel(Parcel in) {
			return new Video(in);
		}

		public Video[] newArray(int size) {
			return new Video[size];
		}
	};

	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof Video))
			return false;

		// A null or empty videoId never matches, not even against the same object, so equality
		// needs a non-empty id on this side.
		if (!TextUtils.isEmpty(videoId)
				&& videoId.equals(((Video) object).videoId))
			return true;

		return false;
	}

	@Override
	public String getImageUrl() {
		return getThumbnailURL();
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	public boolean isTypeOf(int type) {
		return type == VIDEO;
	}

}
