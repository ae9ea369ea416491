/*
 * Logs the ListFragment lifecycle the same way as BaseFragment and also nulls
 * mChildFragmentManager on detach. Here the Field is resolved again on every detach rather than
 * cached, and lookup or access failures are rethrown.
 */
package com.branetra.news.basic.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.news.utils.log.Log;

import java.lang.reflect.Field;

public abstract class BaseListFragment extends ListFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        Log.v(getName(), "detached");
        // A missing field or denied access is wrapped in a RuntimeException, so onDetach crashes
        // instead of logging and carrying on.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every lifecycle log line in this class uses this value as its tag.
     */
    protected abstract String getName();

}
