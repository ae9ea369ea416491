/*
 * Immutable event that pairs an id with TYPE_ARTICLE or TYPE_RESSORT to report a finished image
 * download; the constructor does not check the type.
 */
package com.branetra.news.modules.download;

public class OnImageDownloadFinishedEvent {

    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_RESSORT = 1;
    private final String mId;
    private final int mType;

    public OnImageDownloadFinishedEvent(int type, String id) {
        mType = type;
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }
}
