/*
 * Holds one photo gallery as a MediaItem, with JSON keys mapped through Gson's SerializedName
 * annotations. The null-safe getters hand back an empty list or an empty string instead of null.
 * The Parcel constructor and writeToParcel copy the gallery across Android parcels: the image list
 * goes first, packed in a Bundle, then the flat fields, so both methods must keep the same order.
 * addImage keeps numberOfImages in step with each addition. As a MediaItem it reports type
 * GALLERY, gives its headline as the title and gives the first image's aliasSource as the image
 * URL.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Gallery extends MediaItem {

    @SerializedName("headline")
    String headline;

    String galleryURL;
    String imageURL;
    String locationName;
    String galleryNodeId;
    String title;
    int numberOfImages;
    long id;
    String localPath;
    String issueSourceCreated;
    String paywallProperty;

    @SerializedName("images")
    ArrayList<Image> images;

    public ArrayList<Image> getImages() {
        // When images is null this returns a fresh empty list that is not stored, so anything
        // added to it is lost; add through addImage instead.
        return images == null ? new ArrayList<Image>() : images;
    }

    public Gallery() {
    }

    public String getHeadline() {
        return headline == null ? "" : headline;
    }

    public String getFirstImageUrl() {
        if (images == null || images.isEmpty()) {
            return "";
        } else {
            // Only the first image is consulted, and its aliasSource is passed through as is, so
            // the result can still be null.
            return images.get(0).aliasSource;
        }
    }

    public void addImage(Image img) {
        if (images == null) {
            images = new ArrayList<>();
        }
        images.add(img);
        // The count is raised alongside each add rather than derived from images.size(), so it
        // also carries whatever value was parsed or unparceled before.
        numberOfImages++;
    }

    public void addImage(int pos, Image img) {
        if (images == null) {
            images = new ArrayList<>();
        }
        // pos must lie between 0 and the current size, or ArrayList throws
        // IndexOutOfBoundsException; on a freshly created list only 0 is valid.
        images.add(pos, img);
        numberOfImages++;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setId(long id) {
        this.id = id;
    }

    //--------------------------------------Parcelable-----------------------------------------------

    public long getId() {
        return this.id;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Reads in exactly the order writeToParcel writes. galleryNodeId is neither written nor read,
     * so it comes back null after a round trip.
     */
    public Gallery(Parcel source) {
        Bundle bundle = source.readBundle(Gallery.class.getClassLoader());
        images = bundle.getParcelableArrayList("images");
        numberOfImages = source.readInt();
        headline = source.readString();
        title = source.readString();
        locationName = source.readString();
        imageURL = source.readString();
        galleryURL = source.readString();
        issueSourceCreated = source.readString();
        localPath = source.readString();
        id = source.readLong();
        position = source.readInt();
        paywallProperty = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", images);
        dest.writeBundle(bundle);
        dest.writeInt(numberOfImages);
        dest.writeString(headline);
        dest.writeString(title);
        dest.writeString(locationName);
        dest.writeString(imageURL);
        dest.writeString(galleryURL);
        dest.writeString(issueSourceCreated);
        dest.writeString(localPath);
        dest.writeLong(id);
        // position is an Integer and is unboxed here; MediaItem starts it at 0.
        dest.writeInt(position);
        dest.writeString(paywallProperty);
    }

    public static final Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() {

        public Gallery createFromParcel(Parcel in) {
            return new Gallery(in);
        }

        public Gallery[] newArray(int size) {
            return new Gallery[size];
        }
    };

    @Override
    public boolean isTypeOf(int type) {
        // Callers pass MediaItem.GALLERY or MediaItem.VIDEO, and only GALLERY returns true.
        return type == GALLERY;
    }

    @Override
    public String getImageUrl() {
        return getFirstImageUrl();
    }

    @Override
    public String getTitle() {
        return getHeadline();
    }

    public String getGalleryNodeId() {
        return galleryNodeId;
    }

    public String getPaywallProperty() {
        return paywallProperty;
    }
}
