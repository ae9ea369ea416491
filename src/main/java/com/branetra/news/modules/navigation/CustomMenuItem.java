package com.branetra.news.modules.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

public class CustomMenuItem extends LinearLayout {

    private Context mContext;
    private long mPosition;

    public CustomMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    /**
     * Each call registers this view with the default EventBus again; nothing shown unregisters it.
     */
    public void setPosition(long menuPosition) {

        EventBus.getDefault().register(this);
        mPosition = menuPosition;
    }




};
