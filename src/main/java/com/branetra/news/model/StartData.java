/*
 * Holds the root of the start-page data: main ressorts, search topics read from the JSON key
 * "searchItems", sections, and breaking news. Callers get filtered views of the ressorts.
 * getTopTeasers finds the top-teaser ressort by its title and getRessorts returns the rest.
 * getRessortsWithArticles also drops ressorts with no articles, and noEmptyRessorts makes that
 * filtering permanent. The object crosses a Parcel as breaking news followed by one Bundle of the
 * three lists. toJson writes either the sections or the ressorts, search items and breaking news,
 * never both.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;
import com.branetra.news.utils.MiscUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class StartData implements Parcelable {

    BreakingNews breakingNews;
    ArrayList<Ressort> ressorts;
    /**
     * Gson maps the JSON "searchItems" array to this field, and addTopics writes it back under the
     * same key.
     */
    @SerializedName("searchItems")
    ArrayList<Ressort> topics;

    ArrayList<Section> sections;

    public static final Creator<StartData> CREATOR = new Creator<StartData>() {
        @Override
        public StartData createFromParcel(Parcel in) {
            return new StartData(in);
        }

        @Override
        public StartData[] newArray(int size) {
            return new StartData[size];
        }
    };

    /**
     * Not written to the parcel, so an unparceled copy has a null localPath.
     */
    String localPath;

    public StartData() {

    }

    public StartData(Parcel in) {
        breakingNews = in.readParcelable(BreakingNews.class.getClassLoader());

        Bundle bundle = in.readBundle(StartData.class.getClassLoader());
        ressorts = bundle.getParcelableArrayList("ressorts");
        topics = bundle.getParcelableArrayList("topics");
        sections = bundle.getParcelableArrayList("sections");
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public int getSize() {
        return ressorts == null ? 0 : ressorts.size();
    }

    /**
     * Expects ressorts to be set and index to be non-negative; an index at or past the end returns
     * null instead of throwing.
     */
    public Ressort get(int index) {
        return index < ressorts.size() ? ressorts.get(index) : null;
    }

    public List<Ressort> getAll() {
        return ressorts == null ? new ArrayList<>() : ressorts;
    }

    public void setRessorts(List<Ressort> ressorts) {
        // Copies the list, so later changes to the caller's list do not affect this object; a null
        // argument throws.
        this.ressorts = new ArrayList<>(ressorts);
    }

    /**
     * Replaces the ressorts in place with the result of getRessortsWithArticles, which also drops
     * the top teaser, and returns this for chaining.
     */
    public StartData noEmptyRessorts() {
        List<Ressort> withoutEmpty = getRessortsWithArticles();
        ressorts = new ArrayList<>(withoutEmpty);
        return this;
    }

    public List<Ressort> getTopics() {
        return topics == null ? new ArrayList<>() : topics;
    }

    public BreakingNews getBreakingNews() {
        return breakingNews;
    }

    public void setBreakingNews(BreakingNews breakingNews) {
        this.breakingNews = breakingNews;
    }

    /**
     * Returns TopTeaser ressort object.
     *
     * @return ressort
     */
    public Ressort getTopTeasers() {
        if (ressorts == null) {
            return null;
        }
        // Returns the first ressort whose title marks it as top teaser, or null when none does.
        List<Ressort> ressorts = new ArrayList<>(this.ressorts);
        for (Ressort ressort : ressorts) {
            if (ressort.isTopTeaser()) {
                return ressort;
            }
        }
        return null;
    }

    public List<Ressort> getRessorts() {
        if (ressorts == null) {
            return new ArrayList<>();
        }

        // A new list is built on each call, so removing items from the result leaves the stored
        // ressorts unchanged.
        ArrayList<Ressort> withoutTopTeaser = new ArrayList<>();
        for (Ressort ressort : ressorts) {
            if (!ressort.isTopTeaser()) {
                withoutTopTeaser.add(ressort);
            }
        }
        return withoutTopTeaser;
    }

    public List<Ressort> getRessortsWithArticles() {
        if (ressorts == null) {
            return new ArrayList<>();
        }
        ArrayList<Ressort> withoutEmpty = new ArrayList<>();
        for (Ressort ressort : ressorts) {
            String ressortTitle = MiscUtils.joiner(" ", ressort.getFormatedRessortTitle());
            // Uses the same title test as Ressort.isTopTeaser, plus a check that the ressort has
            // articles.
            if (!TextUtils.isEmpty(ressortTitle) && !ressortTitle.equals("TOPTEASER")
                    && !ressortTitle.equals("TopTeaser") && !ressort.getArticles().isEmpty()) {
                withoutEmpty.add(ressort);
            }
        }
        return withoutEmpty;
    }

    public ArrayList<Section> getSections() {
        return sections == null ? new ArrayList<>() : sections;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null breakingNews is written as null and reads back as null.
        dest.writeParcelable(breakingNews, PARCELABLE_WRITE_RETURN_VALUE);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("ressorts", ressorts);
        bundle.putParcelableArrayList("topics", topics);
        bundle.putParcelableArrayList("sections", sections);
        dest.writeBundle(bundle);
    }

    public void toJson(OutputStream out) throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.beginObject();
        // Sections take precedence: when any exist, ressorts, search items and breaking news are
        // left out of the JSON.
        if (!getSections().isEmpty()) {
            addSections(writer);
        } else {
            Gson gson = new Gson();
            addRessorts(writer, gson);
            addTopics(writer, gson);
            writer.name("breakingNews");
            gson.toJson(breakingNews, BreakingNews.class, writer);
        }
        writer.endObject();
        writer.close();
    }

    private void addTopics(JsonWriter writer, Gson gson) throws IOException {
        writer.name("searchItems");
        writer.beginArray();
        List<Ressort> topics = getTopics();
        for (Ressort topic : topics) {
            gson.toJson(topic, Ressort.class, writer);
        }
        writer.endArray();
    }

    private void addRessorts(JsonWriter writer, Gson gson) throws IOException {
        writer.name("ressorts");
        writer.beginArray();
        // Goes through getRessorts, so the top teaser is not written.
        List<Ressort> ressorts = getRessorts();
        for (Ressort ressort : ressorts) {
            gson.toJson(ressort, Ressort.class, writer);
        }
        writer.endArray();
    }

    private void addSections(JsonWriter writer) throws IOException {
        writer.name("sections");
        writer.beginArray();
        // Reads the field directly; it is non-null here because addSections is only called after
        // getSections returned a non-empty list.
        for (Section section : sections) {
            section.toJson(writer);
        }
        writer.endArray();
    }

}
