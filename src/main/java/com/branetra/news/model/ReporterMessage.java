/*
 * Bundles an attached file with body text, an e-mail address and a phone number, all filled
 * through plain setters. It moves through parcels with the File written as a Serializable first,
 * followed by the three strings in order.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ReporterMessage implements Parcelable {

    private File file;
    private String bodyText;
    private String eMail;
    private String telNum;

    public ReporterMessage() {
    }

    public ReporterMessage (Parcel source) {
        // File implements Serializable, so it is read back with readSerializable and cast; a null
        // file comes back as null.
        file = (File) source.readSerializable();
        bodyText = source.readString();
        eMail = source.readString();
        telNum = source.readString();
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public String geteMail() {
        return eMail;
    }

    public void seteMail(String eMail) {
        this.eMail = eMail;
    }

    public String getTelNum() {
        return telNum;
    }

    public void setTelNum(String telNum) {
        this.telNum = telNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the File object, which holds a path, is serialized, not the contents of the file.
        dest.writeSerializable(file);
        dest.writeString(bodyText);
        dest.writeString(eMail);
        dest.writeString(telNum);
    }

    public static final Parcelable.Creator<ReporterMessage> CREATOR = new Parcelable.Creator<ReporterMessage>() {

        public ReporterMessage createFromParcel(Parcel in) {
            return new ReporterMessage(in);
        }

        public ReporterMessage[] newArray(int size) {
            return new ReporterMessage[size];
        }
    };

}
