/*
 * Feeds an expandable list with regions as groups and their places as children, and sets each
 * place row's checkbox from a set of ressort paths. checkPlaces rebuilds that set from the
 * configuration list, keeping only place entries with a non-empty path. setData replaces the
 * region list. Both refresh the list, so the checkboxes follow the last configuration handed in.
 */
package com.branetra.news.modules.categories.places;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.places.models.Place;
import com.branetra.news.modules.categories.places.models.Region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Regions as groups and their places as children. A place is checked when the category
 * configuration holds a place entry with its ressort path.
 */
public class MyPlacesAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater mInflater;
    private List<Region> mRegions;
    /**
     * This is a set, so duplicate place entries in the configuration collapse into one path and
     * each lookup in getChildView is a hash check.
     */
    private final Set<String> mCheckedPaths = new HashSet<>();

    public MyPlacesAdapter(Context context, List<Region> regions) {
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getGroupCount returns 0 instead of failing.
        mRegions = regions == null ? new ArrayList<Region>() : regions;
    }

    public void setData(List<Region> regions) {
        mRegions = regions == null ? new ArrayList<Region>() : regions;
        notifyDataSetChanged();
    }

    /**
     * Takes the checked state of every place from the given configuration.
     */
    public void checkPlaces(List<Ressort> configuration) {
        // The set is cleared first, so a place whose entry has left the configuration shows as
        // unchecked again.
        mCheckedPaths.clear();
        if (configuration != null) {
            for (Ressort ressort : configuration) {
                // Topics, ressorts and action tiles fail isPlace and never check a box, and
                // neither does a place entry with a null or empty path.
                if (ressort.isPlace() && !TextUtils.isEmpty(ressort.getRessortPath())) {
                    mCheckedPaths.add(ressort.getRessortPath());
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mRegions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Region.getPlaces never returns null, so a region without places has zero children.
        return mRegions.get(groupPosition).getPlaces().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mRegions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mRegions.get(groupPosition).getPlaces().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the position inside the group, so the first place of every region has id
        // 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they change whenever setData changes the data.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A new row is inflated only when there is no view to reuse; the name is set on every
            // call, so a reused row never keeps an old region's name.
            view = mInflater.inflate(R.layout.categories_places_region_item, parent, false);
        }
        Region region = (Region) getGroup(groupPosition);
        ((TextView) view.findViewById(R.id.categories_places_region_name)).setText(region.getName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.categories_places_place_item, parent, false);
        }
        Place place = (Place) getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.categories_places_place_name)).setText(place.getName());
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.my_places_place_checkbox);
        // The checked state is set on every bind because a reused row still holds the last place's
        // state. A place with path "p" is checked only if checkPlaces saw a place entry with path
        // "p"; a null path is always unchecked.
        checkBox.setChecked(place.getRessortPath() != null && mCheckedPaths.contains(place.getRessortPath()));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every place row can be selected, so taps on children are passed on by the list.
        return true;
    }
}
