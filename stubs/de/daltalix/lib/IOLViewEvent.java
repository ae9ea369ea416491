/*
 * Stand-in for the unserved IOL tracking library's IOLViewEvent, written from its caller
 * (IVWManager): a page view event (appeared or refreshed) with its identifier and comment.
 */
package de.daltalix.lib;

public class IOLViewEvent {

    public enum IOLViewEventType {
        Appeared,
        Refreshed
    }

    private final IOLViewEventType mType;
    private final String mCategory;
    private final String mComment;

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
        mType = type;
        mCategory = category;
        mComment = comment;
    }
}
