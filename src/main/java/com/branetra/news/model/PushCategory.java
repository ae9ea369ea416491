/*
 * Holds one category's name, title and on/off state. It is built from a title, then filled by
 * setters, and passed between components as a Parcelable whose two booleans travel as ints.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A push notification category and whether the user has it switched on. Gson writes it as
 * {"pushCategoryName", "title", "enabled", "default"}, the field names GlobalSettings reads back.
 */
public class PushCategory implements Parcelable {

    String pushCategoryName;
    String title;
    boolean enabled;
    /**
     * "default" is a Java keyword, so the field takes another name and the annotation keeps the
     * JSON key.
     */
    @SerializedName("default")
    boolean defaultActive;

    /**
     * The name stays null and both flags stay false until the setters run.
     */
    public PushCategory(String title) {
        this.title = title;
    }

    public String getName() {
        return pushCategoryName;
    }

    public void setName(String name) {
        this.pushCategoryName = name;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDefaultActive() {
        return defaultActive;
    }

    public void setDefaultActive(boolean defaultActive) {
        this.defaultActive = defaultActive;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public PushCategory(Parcel in) {
        pushCategoryName = in.readString();
        title = in.readString();
        // Any nonzero int reads as true. writeToParcel writes only 1 or 0, so the round trip keeps
        // each flag.
        enabled = in.readInt() != 0;
        defaultActive = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pushCategoryName);
        dest.writeString(title);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(defaultActive ? 1 : 0);
    }

    /**
     * Android looks this field up by name to rebuild the object from a parcel. newArray returns
     * slots that are all null.
     */
    public static final Parcelable.Creator<PushCategory> CREATOR = new Parcelable.Creator<PushCategory>() {
        public PushCategory createFromParcel(Parcel in) {
            return new PushCategory(in);
        }

        public PushCategory[] newArray(int size) {
            return new PushCategory[size];
        }
    };
}
