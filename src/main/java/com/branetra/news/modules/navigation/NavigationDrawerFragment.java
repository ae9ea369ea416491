package com.branetra.news.modules.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branetra.news.NavigationItems;
import com.branetra.news.R;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.start.event.OnChangeToListEvent;

import de.greenrobot.event.EventBus;

/**
 * The navigation drawer: lists R.array.navigation_drawer_items through NavigationAdapter. A tap on
 * a menu row hands its position, which is the section id (NavigationItems), to the activity's
 * NavigationDrawerCallbacks and closes the drawer. Category, message and switch rows are not
 * selectable; the switch row's own widget changes the start list setting.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String TAG = "NavigationDrawerFragment";

    /**
     * Remembers the selected position across recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Implemented by the hosting activity.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Null after onDetach; selectItem then only records the position.
     */
    private NavigationDrawerCallbacks mCallbacks;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private NavigationAdapter mAdapter;

    /**
     * The start section until another one is selected.
     */
    private int mCurrentSelectedPosition = NavigationItems.SECTION_START;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The hosting activity must implement the callbacks. The cast failure is rethrown with
            // a message naming the context.
            mCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement NavigationDrawerCallbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Replaced again if setUp runs afterwards.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is the ListView itself, which this fragment returns as its view.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only plain menu rows carry a title; headers, messages, the switch row and the
                // hidden placeholders are skipped.
                if (TextUtils.isEmpty((String) mAdapter.getItem(position))) {
                    return;
                }
                selectItem(position);
            }
        });
        // mConfigurationCallback is a field initializer, so it is already set here. The click
        // listener reads mAdapter only on a tap, after this assignment.
        mAdapter = new NavigationAdapter(getActivity(), mConfigurationCallback);
        mDrawerListView.setAdapter(mAdapter);
        // Marks the restored or default position. setUp marks it again when it runs after this.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer toggle handles the action bar's home button.
        setHasOptionsMenu(true);

        // On a first start the saved section (handed over in setUp, SECTION_START by default) is
        // opened. After a recreation the fragments of the section are restored by the system.
        if (savedInstanceState == null) {
            selectItem(mCurrentSelectedPosition);
        }
    }

    /**
     * Sets up the drawer interactions.
     *
     * @param fragmentId       the id of this fragment in the activity's layout
     * @param drawerLayout     the DrawerLayout containing this fragment's UI
     * @param selectedPosition the section to mark as selected and to open on a first start
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, int selectedPosition) {
        // Needs the fragment attached, since getActivity is dereferenced.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Overrides any position restored in onCreate; this is the section onActivityCreated opens
        // on a first start.
        mCurrentSelectedPosition = selectedPosition;
        // setUp may run before onCreateView; then onCreateView marks the position.
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment has left its activity, when
                // getActivity would return null.
                if (!isAdded()) {
                    return;
                }
                // MainActivity shows its logo header only while the drawer is closed.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }
        };

        // Defer syncing the toggle state until the layout has been restored.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Without this listener the toggle icon does not follow the drawer and the open and close
        // overrides never run.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    public boolean isDrawerOpen() {
        // False before setUp has run.
        return mDrawerLayout != null && mFragmentContainerView != null
                && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Opens the drawer when it is closed and closes it when it is open.
     */
    public void toggle() {
        // Does nothing before setUp has run.
        if (mDrawerLayout == null || mFragmentContainerView == null) {
            return;
        }
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    private void selectItem(int position) {
        // Stored even without callbacks, so onSaveInstanceState keeps the selection.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            // Closes the drawer in the same step as the section switch.
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach no tap reaches the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle exists only once setUp has run.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home-button tap to open or close the drawer; other items go to the
        // default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private ActionBar getActionBar() {
        // The host must be an AppCompatActivity, or this cast throws.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * The switch row has already stored the new start list setting; the start page is switched
     * when it is the section on screen, so the switch opens no section past the access check.
     */
    private final NavigationAdapter.OnConfigurationUpdatedCallback mConfigurationCallback =
            new NavigationAdapter.OnConfigurationUpdatedCallback() {
                @Override
                public void onUpdated(int modIndex, boolean disable) {
                    // Only checks that some fragment fills R.id.fragmentContainer, not which
                    // section it is. Before any section is shown, nothing is posted.
                    if (!isAdded() || getActivity().getSupportFragmentManager()
                            .findFragmentById(R.id.fragmentContainer) == null) {
                        return;
                    }
                    // disable is the inverse of the new setting: false means the list is on.
                    if (disable) {
                        // Flip means the list is off.
                        EventBus.getDefault().post(new OnChangeToFlipEvent());
                    } else {
                        EventBus.getDefault().post(new OnChangeToListEvent());
                    }
                }

                @Override
                public void disableItem(int position) {
                    // Nothing calls this; the adapter greys the rows itself.
                }
            };
}
