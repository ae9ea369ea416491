package com.branetra.news.modules.article.events;

/**
 * Posted by the article fragment at pager position id once its image or gallery area is set up,
 * with the bounds of that area (left, top, right, bottom) when known, else 0.
 */
public class OnInitGalleryPagerEvent {

    private final int id;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    /**
     * Missing bounds become 0 and values past four are ignored. For example, new
     * OnInitGalleryPagerEvent(2, 10, 20) gives left 10, top 20, right 0 and bottom 0.
     */
    public OnInitGalleryPagerEvent(int id, int... bounds) {
        this.id = id;
        this.left = bounds.length > 0 ? bounds[0] : 0;
        this.top = bounds.length > 1 ? bounds[1] : 0;
        this.right = bounds.length > 2 ? bounds[2] : 0;
        this.bottom = bounds.length > 3 ? bounds[3] : 0;
    }

    public int getId() {
        return id;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
