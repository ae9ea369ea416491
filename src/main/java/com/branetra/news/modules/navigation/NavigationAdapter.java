/*
 * Builds the rows of the navigation drawer list from a string-array resource whose entries are
 * pipe-separated fields. The constructor parses the entries once into position-keyed tables:
 * categories, messages, switch rows, and plain titles with icons. getView then picks a layout by
 * checking those tables in a fixed order, so the first table holding a position decides how that
 * row is drawn. Switch rows read and write the start-list flag in GlobalSettings, report changes
 * through OnConfigurationUpdatedCallback, and invalidate the list so every row redraws. The tables
 * and the icon array are filled only in the constructor and never change afterward.
 */
package com.branetra.news.modules.navigation;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the navigation drawer.
 */
@SuppressWarnings("ConstantConditions")
public class NavigationAdapter extends BaseAdapter {

    /**
     * Row kinds passed to nextItemIs to ask what kind of row follows a given position.
     */
    private static final int CATEGORY_ENTRY = 0;
    private static final int MESSAGE_ENTRY = 1;
    private static final int MENU_ENTRY = 2;
    private static final int CUSTOM_ENTRY = 3;

    private static final String TAG = "NavigationAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Titles of plain menu rows by position. The value is null for category, message and switch
     * rows and for every slot after an empty entry; for those last slots getView returns a hidden
     * placeholder.
     */
    private String[] mNavItems;
    /**
     * Drawable resource names by position, resolved at draw time by loadImage; a null entry hides
     * the icon view.
     */
    private String[] mIcon;
    GlobalSettings mSettings;
    /**
     * Keys are the numbers parsed from the fourth field of switch entries, or -1 when that field
     * isn't an integer. Each key maps to the start-list flag as read at construction, yet getView
     * looks these keys up by row position.
     */
    private Map<Integer, Boolean> modIndexes;
    OnConfigurationUpdatedCallback mCallback;

    /**
     * Raw SparseArrays holding a String per position, so every read needs a cast.
     */
    private SparseArray mCategories;
    private SparseArray mMessages;
    /**
     * Switch rows by position: the title, followed by the fourth field as text when it parsed as
     * an integer.
     */
    private Map<Integer, List<String>> mCustomFields;

    public NavigationAdapter(Context context, OnConfigurationUpdatedCallback callback) {

        mContext = context;
        mSettings = GlobalSettings.getInstance(mContext);
        mCallback = callback;
        String[] navItems = mContext.getResources().getStringArray(R.array.navigation_drawer_items);

        // The arrays are sized to the whole resource array even when an empty entry stops parsing
        // early, so getCount includes the unparsed trailing slots.
        int n = navItems.length;
        mNavItems = new String[n];
        mIcon = new String[n];
        mCategories = new SparseArray();
        mMessages = new SparseArray();
        mCustomFields = new HashMap<Integer, List<String>>();
        modIndexes = new HashMap<Integer, Boolean>();

        for (int i = 0; i < n; i++) {
            // an empty entry ends the configured menu items
            if (navItems[i].equals("")) {
                break;
            }
            // The pipe is escaped because split takes a regex. Examples: "*|News" becomes category
            // News and a lone "*" becomes an unnamed spacer; "#|Hello" becomes a message; "B|Start
            // list|menu_star|3" becomes a switch row with icon menu_star and index 3;
            // "Home|menu_home" becomes a plain row with an icon.
            List<String> items = Arrays.asList(navItems[i].split("\\|"));

            String firstField = items.get(0);
            if (firstField.startsWith("*")) {
                // A lone "*" yields an empty name, which getView draws as a gap without the
                // full-width line.
                if (items.size() < 2) {
                    mCategories.put(i, "");
                    
                } else {
                    mCategories.put(i, items.get(1));
                }
                mNavItems[i] = null;
                mIcon[i] = null;
            } else if (firstField.startsWith("#")) {
                mMessages.put(i, items.get(1));
                mNavItems[i] = null;
                mIcon[i] = null;
            } else if (firstField.startsWith("B")) {
                List<String> customFields = new ArrayList<String>();
                // The second field is the switch title; the icon and the index are taken only when
                // their fields exist.
                customFields.add(items.get(1));

                if (items.size() > 2) {
                    mIcon[i] = items.get(2);

                    if (items.size() > 3) {
                        // A fourth field that isn't an integer leaves the index at -1 and is not
                        // added to the field list, but -1 is still put into modIndexes.
                        int modIndex = -1;
                        try {
                            modIndex =Integer.parseInt(items.get(3));
                            customFields.add(items.get(3));
                        } catch (Exception e) {
                        }
                        modIndexes.put(modIndex, mSettings.isStartListEnabled());
                    }
                } else {
                    // With no third field no icon is recorded, so loadImage later hides this row's
                    // icon view.
                    mNavItems[i] = null;
                }
                mCustomFields.put(i, customFields);
            } else {
                mNavItems[i] = items.get(0);
                // A second field counts as an icon only with the menu_ prefix; "Home|other" keeps
                // the title and drops the icon.
                if (items.size() >= 2 && items.get(1).startsWith("menu_")) {
                    mIcon[i] = items.get(1);
                } else {
                    mIcon[i] = null;
                }
            }
        }
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counts every slot of the resource array, including those after an empty entry, which
        // getView renders as hidden views.
        return mNavItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mNavItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;
        View itemLinePartial = null;
        View itemLineComplete = null;
        // The tables are checked in the order category, message, switch, then plain title.
        if (mCategories.indexOfKey(position) >= 0) {
            String category = (String) mCategories.get(position);
            rowView = mInflater.inflate(
                    R.layout.fragment_navigation_drawer_category_item, parent, false);
            final TextView tv = (TextView) rowView.findViewById(R.id.category);
            tv.setText(category);
            // The stored flag was captured at construction, so this coloring does not follow later
            // switch changes.
            if ((modIndexes.containsKey(position)) && modIndexes.get(position)) {
                tv.setTextColor(mContext.getResources().getColor(R.color.inactiveMenuItem));
            }
            if (TextUtils.isEmpty(category)) {
                // if a category is empty (= without name), we want a spacer between menu items but
                // no horizontal line.
                View line = rowView.findViewById(R.id.menuItemLineBottomFull);
                line.setVisibility(View.GONE);
            }
        } else if (mMessages.indexOfKey(position) >= 0) {
            String message = (String) mMessages.get(position);
            rowView = mInflater.inflate(R.layout.fragment_navigation_drawer_message_item,
                    parent, false);
            final TextView tv = (TextView) rowView.findViewById(R.id.message);
            tv.setText(Html.fromHtml(message));
            if ((modIndexes.containsKey(position)) && modIndexes.get(position)) {
                tv.setTextColor(mContext.getResources().getColor(R.color.inactiveMenuItem));
            }
        } else if (mCustomFields.containsKey(position)) {
            List<String> customFields = mCustomFields.get(position);
            String title = customFields.get(0);
            int modIndex = -1;
            // The index is reparsed from text. Without a stored fourth field it stays -1, and -1
            // is what the callback receives.
            if (customFields.size() > 1) {
                try {
                    modIndex = Integer.parseInt(customFields.get(1));
                } catch (Exception e) {
                }
            }
            rowView = mInflater.inflate(R.layout.fragment_navigation_drawer_menu_item_switch,
                    parent, false);
            TextView tv = (TextView) rowView.findViewById(R.id.title);
            tv.setText(Html.fromHtml(title));
            Switch sw = (Switch) rowView.findViewById(R.id.switchWidget);
            // The switch state is read from GlobalSettings each time the row is built, so a
            // rebuilt list shows the current value.
            sw.setChecked(mSettings.isStartListEnabled());
            final int finalModIndex = modIndex;
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.setStartListEnabled(isChecked);
                    // disable is the inverse of the new state: turning the switch off reports
                    // disable = true for this row's index.
                    mCallback.onUpdated(finalModIndex, !isChecked);
                    // Invalidating makes the list rebuild every row, so the switches and the
                    // plain-row coloring pick up the changed flag.
                    notifyDataSetInvalidated();
                }
            });
            if ((modIndexes.containsKey(position)) && modIndexes.get(position)) {
                tv.setTextColor(mContext.getResources().getColor(R.color.inactiveMenuItem));
            }
            itemLineComplete = rowView.findViewById(R.id.menuItemLineBottomFull);
            itemLinePartial = rowView.findViewById(R.id.menuItemLineBottomHalf);
            // Only the row directly after decides the line style. The last row has nothing after
            // it, so it gets the half-width line.
            if ((nextItemIs(MESSAGE_ENTRY, position) || nextItemIs(CATEGORY_ENTRY, position))) {
                // full-width line before a message or category
                itemLineComplete.setVisibility(View.VISIBLE);
                itemLinePartial.setVisibility(View.GONE);
            } else {
                // half-width line between menu items
                itemLinePartial.setVisibility(View.VISIBLE);
                itemLineComplete.setVisibility(View.GONE);
            }
            loadImage(position, rowView);
        } else if (TextUtils.isEmpty(mNavItems[position])) {
            // hidden placeholder for entries without a title
            View view = new View(mContext);
            view.setVisibility(View.GONE);
            return view;
        } else {
            rowView = mInflater.inflate(R.layout.fragment_navigation_drawer_menu_item,
                    parent, false);
            final TextView tv = (TextView) rowView.findViewById(R.id.title);
            tv.setText(mNavItems[position]);
            // Plain rows test the live start-list flag rather than the value stored in modIndexes,
            // so they follow switch changes once the list is invalidated.
            if ((modIndexes.containsKey(position)) && mSettings.isStartListEnabled()) {
                tv.setTextColor(mContext.getResources().getColor(R.color.inactiveMenuItem));
            }
            itemLineComplete = rowView.findViewById(R.id.menuItemLineBottomFull);
            itemLinePartial = rowView.findViewById(R.id.menuItemLineBottomHalf);
            if ((nextItemIs(MESSAGE_ENTRY, position) || nextItemIs(CATEGORY_ENTRY, position))) {
                // full-width line before a message or category
                itemLineComplete.setVisibility(View.VISIBLE);
                itemLinePartial.setVisibility(View.GONE);
            } else {
                // half-width line between menu items
                itemLinePartial.setVisibility(View.VISIBLE);
                itemLineComplete.setVisibility(View.GONE);
            }
            loadImage(position, rowView);
        }
        return rowView;
    }

    /**
     * Looks up the row after position in the parsed tables. With a category at 5,
     * nextItemIs(CATEGORY_ENTRY, 4) is true and nextItemIs(MENU_ENTRY, 4) is false. MENU_ENTRY
     * means none of the three tables holds the next position; an unrecognised type leaves the
     * result true.
     */
    private boolean nextItemIs(int type, int position) {
        boolean result = true;
        int nextPosition = position + 1;

        switch (type) {
            case MENU_ENTRY:
                if (mCategories.indexOfKey(nextPosition) >= 0
                        || mMessages.indexOfKey(nextPosition) >= 0
                        || mCustomFields.containsKey(nextPosition)) {
                    result = false;
                }
                break;
            case MESSAGE_ENTRY:
                if (mMessages.indexOfKey(nextPosition) < 0) {
                    result = false;
                }
                break;
            case CATEGORY_ENTRY:
                if (mCategories.indexOfKey(nextPosition) < 0) {
                    result = false;
                }
                break;
            case CUSTOM_ENTRY:
                result = mCustomFields.containsKey(nextPosition);
        }

        return result;
    }

    /**
     * Resolves the icon name to a drawable id in the app's own package at draw time; getIdentifier
     * returns 0 when no drawable has that name. A null name hides the ImageView. Any exception is
     * logged with the row title instead of being thrown.
     */
    private void loadImage(int position, View view) {
        ImageView iv = (ImageView)view.findViewById(R.id.icon);

        try {
            if (mIcon[position] != null) {
                iv.setImageResource(mContext.getResources().getIdentifier(mIcon[position],
                        "drawable", mContext.getPackageName()));
            } else {
                iv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("NavigationAdapter",
                    "Image loading for menu item " + mNavItems[position] + " failed");
        }
    }

    /**
     * onUpdated receives a switch row's index and whether that item should now be disabled.
     */
    public interface OnConfigurationUpdatedCallback {
        public void onUpdated(int modIndex, boolean disable);
        public void disableItem(int position);
    }
}
