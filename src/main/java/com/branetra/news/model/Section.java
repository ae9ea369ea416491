/*
 * Groups ressorts under a title and can carry them through a Parcel or write them as JSON. The
 * Parcel form is the title followed by a Bundle that holds the list under the "ressorts" key. Both
 * toJson variants emit an object with a "ressorts" array, each entry serialized by Gson
 * reflection, followed by "title". The stream variant owns and closes its writer, while the
 * JsonWriter variant writes into a caller's open writer, as StartData does for its sections.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class Section implements Parcelable {
    String title;
    ArrayList<Ressort> ressorts;

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            return new Section(source);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    public Section() {

    }

    public Section(Parcel in) {
        title = in.readString();
        // Reads back the Bundle written by writeToParcel; the class loader lets it rebuild the
        // Ressort parcelables.
        Bundle bundle = in.readBundle(Section.class.getClassLoader());
        ressorts = bundle.getParcelableArrayList("ressorts");
    }

    public ArrayList<Ressort> getRessorts() {
        // A null list yields a fresh empty list that is not stored, so the JSON writers emit an
        // empty array instead of failing.
        return ressorts == null ? new ArrayList<>() : ressorts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("ressorts", ressorts);
        dest.writeBundle(bundle);
    }

    public void toJson(OutputStream out) throws IOException {
        // Encodes as UTF-8, and closing the writer at the end also closes the given stream.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));

        writer.beginObject();
        writer.name("ressorts");
        writer.beginArray();
        Gson gson = new Gson();
        List<Ressort> ressorts = getRessorts();
        for (Ressort ressort : ressorts) {
            gson.toJson(ressort, Ressort.class, writer);
        }
        writer.endArray();

        writer.name("title");
        // A null title is written as JSON null.
        writer.value(title);
        writer.endObject();
        writer.close();
    }

    /**
     * Leaves the writer open and unflushed, so the caller must finish the enclosing document.
     */
    public void toJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("ressorts");
        writer.beginArray();
        Gson gson = new Gson();
        List<Ressort> ressorts = getRessorts();
        for (Ressort ressort : ressorts) {
            gson.toJson(ressort, Ressort.class, writer);
        }
        writer.endArray();
        writer.name("title");
        writer.value(title);
        writer.endObject();
    }
}
