/*
 * Keeps the ressort-flip state that outlives a single screen: the ordered list of loaded ressort
 * paths, the current article position and a flag that records a change to the path list. Adding a
 * path that is not yet in the list sets the flag, and isRessortPathsChanged reads and clears it in
 * one step, so each change is reported to one caller. The position and the flag are atomic values,
 * while the path list is a plain ArrayList.
 */
package com.branetra.news.modules.ressort;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RessortState {

    private AtomicInteger mRessortArticlePosition;

    private AtomicBoolean mRessortPathsChanged;

    private List<String> mPathsOfLoadedRessorts;

    public RessortState() {
        mPathsOfLoadedRessorts = new ArrayList<String>();
        mRessortArticlePosition = new AtomicInteger(0);
        mRessortPathsChanged = new AtomicBoolean(false);
    }

    /**
     * Replaces the list rather than clearing it, so a list obtained earlier from
     * getPathsOfLoadedRessorts keeps its old entries; the changed flag is not touched.
     */
    public void resetPathsOfLoadedRessorts() {
        mPathsOfLoadedRessorts = new ArrayList<>();
    }

    /**
     * Null or empty paths are ignored, and a path already present is neither added again nor
     * counted as a change, so the list keeps first-insertion order without duplicates.
     */
    public void addPathOfLoadedRessort(String ressortPath) {
        if (TextUtils.isEmpty(ressortPath)) {
            return;
        }
        if (mPathsOfLoadedRessorts == null)
            resetPathsOfLoadedRessorts();

        if (!mPathsOfLoadedRessorts.contains(ressortPath)) {
            mPathsOfLoadedRessorts.add(ressortPath);
            mRessortPathsChanged.set(true);
        }
    }

    public void addAllPathsOfLoadedRessort(List<String> ressortPaths) {
        String ressortPath;
        for (Iterator<String> iterator = ressortPaths.iterator(); iterator.hasNext(); ) {
            ressortPath = iterator.next();
            addPathOfLoadedRessort(ressortPath);
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later additions.
     */
    public List<String> getPathsOfLoadedRessorts() {
        return mPathsOfLoadedRessorts == null ? new ArrayList<String>() : mPathsOfLoadedRessorts;
    }

    public int getCountOfLoadedRessorts() {
        return mPathsOfLoadedRessorts == null ? 0 : mPathsOfLoadedRessorts.size();
    }

    public boolean isThereLoadedContent() {
        return mPathsOfLoadedRessorts != null && !mPathsOfLoadedRessorts.isEmpty();
    }

    public void setArticlePosition(int position) {
        mRessortArticlePosition.set(position);
    }

    public int getArticlePosition() {
        return mRessortArticlePosition.get();
    }

    /**
     * With two new paths added, the first call returns true and a second call returns false until
     * another new path arrives.
     */
    public boolean isRessortPathsChanged() {
        return mRessortPathsChanged.getAndSet(false);
    }
}
