/*
 * Event wrapping downloaded StartData that subscribers can read back as JSON.
 */
package com.branetra.news.modules.start.event;

import com.google.gson.Gson;
import com.branetra.news.model.StartData;

public class OnStartJsonDownloadFinishedEvent {
    
    StartData data;
    
    public OnStartJsonDownloadFinishedEvent(StartData data){
        this.data = data;
    }
    
    /**
     * Serializes anew with a fresh Gson on every call; nothing is cached.
     */
    public String getJSON(){
        return new Gson().toJson(data);
    }
}
