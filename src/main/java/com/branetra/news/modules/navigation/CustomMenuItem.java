package com.branetra.news.modules.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomMenuItem extends LinearLayout {

    private Context mContext;
    private long mPosition;

    public CustomMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    public void setPosition(long menuPosition) {

        mPosition = menuPosition;
    }




};
