/*
 * Holds what the start page shows: an optional top teaser, a list of tiles and optional breaking
 * news. The constructors copy the tiles into a new list. The Parcel constructor reads the top
 * teaser, the breaking news and the tile Bundle in the order writeToParcel writes them. The
 * has-methods let callers test each part before using its getter.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StartPage implements Parcelable {

    Ressort mTopTeaser;
    ArrayList<Ressort> mTiles;
    BreakingNews mBreakingNews;

    public static final Creator<StartPage> CREATOR = new Creator<StartPage>() {
        @Override
        public StartPage createFromParcel(Parcel in) {
            return new StartPage(in);
        }

        @Override
        public StartPage[] newArray(int size) {
            return new StartPage[size];
        }
    };

    /**
     * Leaves the top teaser and breaking news null; a null tiles list makes addAll throw.
     */
    public StartPage(List<Ressort> tiles) {
        mTiles = new ArrayList<>();
        mTiles.addAll(tiles);
    }

    public StartPage(List<Ressort> tiles, Ressort topTeaser, BreakingNews breakingNews) {
        mTiles = new ArrayList<>();
        mTiles.addAll(tiles);
        mTopTeaser = topTeaser;
        mBreakingNews = breakingNews;
    }

    private StartPage(Parcel in) {
        mTopTeaser = in.readParcelable(Ressort.class.getClassLoader());
        mBreakingNews = in.readParcelable(BreakingNews.class.getClassLoader());

        // Reads the Bundle written below, whose "tiles" key holds the Ressort list.
        Bundle bundle = in.readBundle(Article.class.getClassLoader());
        mTiles = bundle.getParcelableArrayList("tiles");
    }


    public Ressort getTopTeasers() {
        return mTopTeaser;
    }

    /**
     * Returns the internal list itself, so changes made by the caller change this page.
     */
    public ArrayList<Ressort> getTiles() {
        return mTiles;
    }

    public boolean hasTopTeasers() {
        return mTopTeaser != null;
    }

    public boolean hasTiles() {
        // Returns false for both a null list and an empty one.
        return mTiles != null && !mTiles.isEmpty();
    }

    public boolean hasBreakingNews() {
        return mBreakingNews != null;
    }

    public BreakingNews getBreakingNews() {
        return mBreakingNews;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null values are written and read back as null.
        dest.writeParcelable(mTopTeaser, PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(mBreakingNews, PARCELABLE_WRITE_RETURN_VALUE);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("tiles", mTiles);
        dest.writeBundle(bundle);
    }

}
