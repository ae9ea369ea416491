/*
 * Collects galleries and videos plus the URL for the next page of results. addGalleries and
 * addVideos append later pages to lists created on first use. findVideoById searches the videos
 * loaded so far. When parceled, the two strings go first and the two lists follow inside a Bundle.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaCenter implements Parcelable {
    ArrayList<Gallery> galleries;
    ArrayList<Video> videos;
    String nextResultURL;

    String localPath;

    public void addVideos(List<Video> addedVideos) {
        if (videos == null) {
            videos = new ArrayList<>();
        }
        // addedVideos must not be null, or addAll throws; duplicates are appended as they are.
        videos.addAll(addedVideos);
    }

    public void addGalleries(List<Gallery> addedGalleries) {
        if (galleries == null) {
            galleries = new ArrayList<>();
        }
        galleries.addAll(addedGalleries);
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * This returns null until galleries are added or read from a parcel.
     */
    public ArrayList<Gallery> getGalleries() {
        return galleries;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public String getNextResultURL() {
        return nextResultURL;
    }

    public void setNextResultURL(String nextResultURL) {
        this.nextResultURL = nextResultURL;
    }

    public Video findVideoById(String videoId) {
        // The probe Video carries only the id, and indexOf finds a match through Video.equals, so
        // the lookup relies on that equals comparing video ids.
        Video video = new Video();
        video.setVideoId(videoId);

        // A null or empty list, or an empty or null id, returns null without searching.
        if (videos == null || videos.isEmpty() || TextUtils.isEmpty(videoId)) {
            return null;
        }

        // indexOf returns the first element equal to the probe, or -1 when there is none.
        int index = videos.indexOf(video);
        if (index > -1) {
            return videos.get(index);
        } else {
            return null;
        }
    }

    //--------------------------------------Parcelable-----------------------------------------------

    public MediaCenter() {
    }

    /**
     * Strings come before the Bundle here, unlike Gallery, and this order must mirror
     * writeToParcel.
     */
    public MediaCenter(Parcel source) {
        nextResultURL = source.readString();
        localPath = source.readString();

        Bundle bundle = source.readBundle(MediaCenter.class.getClassLoader());
        galleries = bundle.getParcelableArrayList("galleries");
        videos = bundle.getParcelableArrayList("videos");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nextResultURL);
        dest.writeString(localPath);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("galleries", galleries);
        bundle.putParcelableArrayList("videos", videos);
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<MediaCenter> CREATOR = new Parcelable.Creator<MediaCenter>() {

        public MediaCenter createFromParcel(Parcel in) {
            return new MediaCenter(in);
        }

        public MediaCenter[] newArray(int size) {
            return new MediaCenter[size];
        }
    };
}
