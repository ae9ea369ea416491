/*
 * Event carrying an int position that is fixed at construction.
 */
package com.branetra.news.modules.start.event;

public class OnTopTeaserItemClickedEvent {

    private int position;

    public OnTopTeaserItemClickedEvent(int position){
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
