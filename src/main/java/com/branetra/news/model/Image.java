/*
 * Describes one picture: several URL variants, caption, credit and a local file path. It
 * round-trips through a Parcel field by field in a fixed order. getImageUrl picks one of the URL
 * variants according to a boolean resource. Gallery keeps a list of these and reads aliasSource
 * for its preview.
 */
package com.branetra.news.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.branetra.news.R;

public class Image implements Parcelable {

    String uri;
    /**
     * aliasSource is the last fallback in getImageUrl and is the value Gallery returns as its
     * first-image URL.
     */
    String aliasSource;
    String caption;
    String name;
    String height;
    String width;
    String alternateText;
    String photographer;
    String copyright;
    String largeImageURL;
    String localPath;


    public Image(String largeImageUrl) {
        this.largeImageURL = largeImageUrl;
    }

    public String getLargeImageUrl() {
        return largeImageURL;
    }

    public String getAliasSource() {
        return aliasSource;
    }

    public String getCaption() {
        return caption == null ? "" : caption;
    }

    public String getCopyright() {
        return copyright == null ? "" : copyright;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setLargeImageURL(String largeImageURL) {
        this.largeImageURL = largeImageURL;
    }

    public void setAliasSource(String aliasSource) {
        this.aliasSource = aliasSource;
    }

    //--------------------------------------Parcelable-----------------------------------------------

    public Image() {
    }

    /**
     * The eleven strings must be read in the same order writeToParcel writes them, because any
     * mismatch shifts every later field.
     */
    public Image(Parcel source) {
        uri = source.readString();
        aliasSource = source.readString();
        caption = source.readString();
        name = source.readString();
        height = source.readString();
        width = source.readString();
        alternateText = source.readString();
        photographer = source.readString();
        copyright = source.readString();
        largeImageURL = source.readString();
        localPath = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(aliasSource);
        dest.writeString(caption);
        dest.writeString(name);
        dest.writeString(height);
        dest.writeString(width);
        dest.writeString(alternateText);
        dest.writeString(photographer);
        dest.writeString(copyright);
        dest.writeString(largeImageURL);
        dest.writeString(localPath);
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {

        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    /**
     * Returns null without a Context, because the resource flag can't be read without one.
     */
    public String getImageUrl(Context c) {
        if (c == null) {
            return null;
        }

        boolean isLoadBiggestPicture = c.getResources().getBoolean(R.bool.loadBiggestArticlePicture);

        // With the flag true, uri empty and largeImageURL "a.jpg", the result is "a.jpg". If both
        // are empty it falls back to aliasSource, which may be null. With the flag false, uri is
        // never considered, even when it is set.
        if (isLoadBiggestPicture) {
            return TextUtils.isEmpty(uri) ?
                    (TextUtils.isEmpty(largeImageURL) ? aliasSource : largeImageURL)
                    : uri;
        } else {
            return TextUtils.isEmpty(largeImageURL) ? aliasSource : largeImageURL;
        }
    }
}
