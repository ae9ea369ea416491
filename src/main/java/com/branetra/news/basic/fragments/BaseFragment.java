/*
 * Logs each lifecycle callback under a tag that the subclass supplies. On detach, it clears the
 * support library Fragment's private mChildFragmentManager field through reflection. The Field is
 * looked up once, in the static initializer, and all instances share it. If that lookup fails, the
 * error is logged, the field stays null, and onDetach skips the reset.
 */
package com.branetra.news.basic.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.news.utils.log.Log;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {
    private static final Field sChildFragmentManagerField;
    static {
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e("BaseFragment", "Error getting mChildFragmentManager field", e);
        }
        sChildFragmentManagerField = f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(getName(), "attached");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(getName(), "destroyed");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(getName(), "view created");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(getName(), "created");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A null field means the static lookup failed, so the reset is skipped.
        if (sChildFragmentManagerField != null) {
            try {
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e(getName(), "Error setting mChildFragmentManager field", e);
            }
        }
    }

    /**
     * Every lifecycle log line in this class uses this value as its tag, starting from onAttach.
     */
    protected abstract String getName();

}
