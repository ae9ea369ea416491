/*
 * Holds one recommended item read from JSON, where img, imglong and objectid map onto image,
 * imageLong and nodeId. Its nine strings are parceled in a fixed order shared by the constructor
 * and writeToParcel. Two getters reshape their values: the image falls back to the long variant,
 * and the node id has a prefix stripped.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PlistaRecommendation implements Parcelable {

    String url;
    String status;
    String title;
    String text;
    @SerializedName("img")
    String image;
    @SerializedName("imglong")
    String imageLong;
    @SerializedName("objectid")
    String nodeId;
    String type;
    String kicker;

    public boolean isArticle (){
        // Any type other than "pet", null included, counts as an article.
        return !"pet".equals(type);
    }

    public PlistaRecommendation() {
    }

    /**
     * imageLong is read last, matching writeToParcel rather than the order in which the fields are
     * declared.
     */
    public PlistaRecommendation(Parcel source) {
        url = source.readString();
        status = source.readString();
        title = source.readString();
        text = source.readString();
        image = source.readString();
        nodeId = source.readString();
        type = source.readString();
        kicker = source.readString();
        imageLong = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(status);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(image);
        dest.writeString(nodeId);
        dest.writeString(type);
        dest.writeString(kicker);
        dest.writeString(imageLong);
    }

    public static final Parcelable.Creator<PlistaRecommendation> CREATOR = new Parcelable.Creator<PlistaRecommendation>() {

        public PlistaRecommendation createFromParcel(Parcel in) {
            return new PlistaRecommendation(in);
        }

        public PlistaRecommendation[] newArray(int size) {
            return new PlistaRecommendation[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        // Prefers img; when img is null or empty it returns imglong, which may itself be null.
        return (image == null || image.isEmpty()) ? imageLong : image;
    }

    public String getNodeId() {
        // Removes every occurrence of "pu1ar", so "pu1ar123" gives "123"; a null nodeId throws
        // NullPointerException.
        return nodeId.replace("pu1ar","");
    }

    public String getType() {
        return type;
    }

    public String getKicker() {
        return kicker;
    }
}
