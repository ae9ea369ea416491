/*
 * Builds the list of categories shown to the user on a background thread and hands it to a
 * Callback on completion. It merges the remotely available ressorts with the locally saved
 * configuration, adds locally built action tiles and an optional special ressort, then orders the
 * result so active entries come first. The merged list is saved back to CategoriesSettings, after
 * optional "my places" filtering, before it is returned. If any step throws, the saved
 * configuration is returned instead. Resource flags decide whether action tiles, the special
 * ressort and place filtering are used.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.categories.places.AvailablePlacesManager;
import com.branetra.news.modules.categories.places.MyPlacesSettings;
import com.branetra.news.modules.categories.places.models.Place;
import com.branetra.news.modules.categories.places.models.Region;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.modules.ressort.AvailableRessortsManager;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetch of categories/ressorts.
 * Also creates the action tiles.
 *
 */
public class CategoriesFetcherTask extends AsyncTask<String,Void,List<Ressort>> {
    private final static String TAG = "CategoriesFetcherTask";
    CategoriesFetcherTask.Callback mCallback;
    /**
     * Filled with the Cache singleton on the first doInBackground run.
     */
    Cache mCache;
    Context mContext;
    private CategoriesSettings settings;

    public CategoriesFetcherTask(Context context, CategoriesFetcherTask.Callback callback){
        mContext = context;
        mCallback = callback;
    }

    /**
     * Flow: fetch the available ressorts, drop the optional market entries, merge them with the
     * saved configuration, then save the result, either filtered by places or as it is. The saved
     * configuration is read by getConfiguration here, and generateNewCategories may add action
     * tiles to that list.
     */
    @Override
    protected List<Ressort> doInBackground(String... strings) {
        if (mCache == null) {
            mCache = Cache.getInstance(mContext);
        }

        List<Ressort> joinedCategories = new ArrayList<>();

        settings = CategoriesSettings.getInstance(mContext);

        try {
            List<Ressort> availableRessortsList = AvailableRessortsManager.getInstance().getAvailableRessorts();
            List<Ressort> availableRessorts = removeMarkets(availableRessortsList);

            //Getting the Categories from the remote
            joinedCategories = generateNewCategories(availableRessorts, settings.getConfiguration());

            if(mContext.getResources().getBoolean(R.bool.my_places_available)){
                filterMyPlacesAndSave(joinedCategories);
            } else {
                settings.saveConfiguration(joinedCategories);
            }

        } catch (Exception e) {
            // If the failure happens before generateNewCategories returns, joinedCategories is
            // still the empty list, so the result is exactly the saved configuration.
            Log.w(TAG, "sync categories failed, use local categories now", e);

            joinedCategories.addAll(settings.getConfiguration());
        }

        return joinedCategories;
    }

    /**
     * Matching entries are gathered first and removed in a second loop, because removing inside
     * the for-each would throw ConcurrentModificationException. The given list itself is changed
     * and returned.
     */
    private List<Ressort> removeMarkets(List<Ressort> ressorts) {
        List<Ressort> toDelete = new ArrayList<>();
        for(Ressort r : ressorts){
            if(r.isMyMarkets() && r.getOptional()){
                toDelete.add(r);
            }
        }

        for(Ressort r : toDelete){
            ressorts.remove(r);
        }

        return ressorts;
    }

    /**
     * Only optional ressorts are checked. One whose path equals a place path in any available
     * region is removed unless the user's own places list contains that path. Optional ressorts
     * that match no place are kept. The filtered list is then saved as the configuration.
     */
    private void filterMyPlacesAndSave(List<Ressort> joinedCategories) {
        List<Region> myPlacesRegions = AvailablePlacesManager.getInstance().getAvailableRegions();
        List<Ressort> myPlacesRessorts = MyPlacesSettings.getInstance(mContext).getPlaces();
        List<Ressort> deleteRessorts = new ArrayList<>();
        for (Ressort joinedRessort : joinedCategories) {
            if(joinedRessort.getOptional()) { //Only the optional ressorts are placespaths
                for (Region region : myPlacesRegions) {
                    for (Place place : region.getPlaces()) {
                        if (TextUtils.equals(joinedRessort.getRessortPath(), place.getRessortPath())) {
                            if (!isCheckedLocation(place.getRessortPath(), myPlacesRessorts)) {
                                deleteRessorts.add(joinedRessort);
                            }
                        }
                    }
                }
            }
        }

        for (Ressort toDelete : deleteRessorts) {
            Log.d("CategoryFetcher", "Removing Ressort: " + toDelete.getRessortPath());
            joinedCategories.remove(toDelete);
        }

        settings.saveConfiguration(joinedCategories);
    }

    /**
     * Linear scan by ressort path. TextUtils.equals treats two nulls as equal.
     */
    private boolean isCheckedLocation(String path, List<Ressort> myPlacesRessorts) {
        for(Ressort myPlace : myPlacesRessorts) {
            if (TextUtils.equals(path, myPlace.getRessortPath())) {
                return true;
            }
        }

        return false;
    }

    /**
     * With an empty configuration (first install), the result is all available ressorts, with
     * mandatory ones active, followed by the action tiles and the special ressort, and it is not
     * sorted. Otherwise, the saved entries are kept in saved order where still valid, newly
     * available ressorts are appended, and the list passes through sortRessorts.
     */
    private List<Ressort> generateNewCategories(List<Ressort> available, List<Ressort> configuration) {

        List<Ressort> joinedCategoriesList = new ArrayList<>();
        List<Ressort> actionTilesAvailable = createActionTiles();

        Ressort specialRessort = createSpecialRessort(mContext);

        Ressort actionTileExists;

        if(configuration.isEmpty()){
            //Insert all default available actionTiles on first install:
            for(Ressort defaultRessort : available){
                defaultRessort.setActive(!defaultRessort.getOptional()); //Optionals are false and mandatorys are true
                joinedCategoriesList.add(defaultRessort);
            }
            joinedCategoriesList.addAll(actionTilesAvailable);

            if (specialRessort != null) {
                joinedCategoriesList.add(specialRessort);
            }

            return joinedCategoriesList;

        } else {

            //Inject the available Actiontiles that are not yet known to the configuration
            for (Ressort remoteAction : actionTilesAvailable) {
                actionTileExists = null;
                for (Ressort localRessort : configuration) {
                    // Tiles are matched by title, so a saved tile whose title resource changed
                    // counts as unknown, and the new tile is added to the configuration.
                    if (localRessort.getRessortTitle().equals(remoteAction.getRessortTitle())) {
                        actionTileExists = localRessort;
                    }
                }
                if (actionTileExists == null) {
                    configuration.add(remoteAction);
                }
            }

            // A saved entry survives if it is still available, or if it is a topic or action tile.
            // A path-equal entry already joined blocks a second copy. Saved entries that are none
            // of these reach the else branch.
            for(Ressort ressort : configuration){
                if(available.contains(ressort) || ressort.isTopic() || ressort.isActionTile()){
                    boolean ressortExists = false;
                    for(Ressort finalRessort : joinedCategoriesList){
                        // action tiles have no path, so a joined one never matches here
                        if(finalRessort.getRessortPath() != null && finalRessort.getRessortPath().equals(ressort.getRessortPath())){
                            ressortExists = true;
                        }
                    }
                    // Reached only for an inactive action tile that is not among the available
                    // ressorts. That tile is logged and left out of the joined list, while an
                    // active one is still added below.
                    if(!available.contains(ressort) && ressort.isActionTile() && !ressort.isActiveRessort()){
                        //Make sure if an Action Tile is removed from remote it is also removed from local configuration
                        Log.d("DEBUG", "Remote Action Tile removed: "+ressort.getRessortTitle());
                    } else if (!ressortExists){
                        joinedCategoriesList.add(ressort);
                    }
                } else {
                    // specialRessort is null when the special-ressort flag is off, so a saved
                    // special entry is then dropped.
                    if(ressort.isSpecialRessort() && specialRessort != null){
                        // A fresh special ressort replaces the saved one, and only the saved
                        // active flag is carried over.
                        specialRessort.setActive(ressort.isActiveRessort());
                        joinedCategoriesList.add(specialRessort);
                    } else if(!joinedCategoriesList.contains(ressort) && ressort.isPlace()){
                        //add places that are not available in the joined list (no Region row)
                        joinedCategoriesList.add(ressort);
                    } //Your Places
                }
            }

            // Ressorts that are available but not yet known to the configuration are appended with
            // the default flag. For example, a new optional ressort arrives inactive.
            for(Ressort ressort : available){
                if(!configuration.contains(ressort)){
                    ressort.setActive(!ressort.getOptional()); //Optionals are false and mandatorys are true
                    joinedCategoriesList.add(ressort);
                }
            }

            //Sort List according to local favorites: entries that are currently in favorites go to the top
            return sortRessorts(joinedCategoriesList, available, actionTilesAvailable);
        }
    }

    /**
     * Rebuilds the order in groups: active entries and inactive places in joined order; inactive
     * available ressorts in remote order; inactive action tiles in tile order; the inactive
     * special ressort; then inactive topics. For example, joined [A active, B inactive and
     * available, T inactive tile, S inactive special] becomes [A, B, T, S]. An inactive entry that
     * fits none of these groups does not appear in the result.
     */
    private List<Ressort> sortRessorts(List<Ressort> joinedCategoriesList, List<Ressort> available, List<Ressort> actionTilesAvailable) {

        List<Ressort> tempListing = new ArrayList<>();
        Ressort special = null;

        int joinedIndex;

        //1. Sort all entries that are currently in favorites to top:
        for (Ressort joinedRessort : joinedCategoriesList) {
            if(joinedRessort.isActiveRessort()){
                tempListing.add(joinedRessort);
            } else {
                if(joinedRessort.isSpecialRessort()){
                    //specialRessort is appended after the action tiles
                    special = joinedRessort;
                } else if (joinedRessort.isPlace()){
                    // add Places
                    tempListing.add(joinedRessort);
                }
            }
        }

        //All inactive available remote RessortItems in remote order
        Ressort joinedElement = null;
        // indexOf relies on Ressort.equals to locate the joined copy, so its flags rather than the
        // remote object's are checked.
        for (Ressort remoteRessort : available) {
            joinedIndex = joinedCategoriesList.indexOf(remoteRessort);

            if(joinedIndex != -1){
                joinedElement = joinedCategoriesList.get(joinedIndex);
                if(!joinedElement.isActiveRessort()) {
                    tempListing.add(joinedElement);
                }
            }
        }

        //All inactive available action tiles:
        for(Ressort remoteActionTileRessort : actionTilesAvailable){

            // The break stops at the first joined tile with that title, so each available tile
            // contributes at most one entry.
            for (Ressort joinedRessort : joinedCategoriesList) {
                if(joinedRessort.isActionTile() && !joinedRessort.isActiveRessort()){
                    if(joinedRessort.getRessortTitle().equals(remoteActionTileRessort.getRessortTitle())){
                        tempListing.add(joinedRessort);
                        break;
                    }
                }
            }
        }

        //Prepare special only if it was actually present in received joinedCategoriesList
        if(special != null){
            tempListing.add(special);
        }

        //Setup unfavorites in the old order:
        for (Ressort joinedRessort : joinedCategoriesList) {
            // Topics that are active were already placed in the first group, so only inactive ones
            // are added here.
            if(joinedRessort.isTopic() && !joinedRessort.isActiveRessort()){
                tempListing.add(joinedRessort);
            }
        }

        return tempListing;
    }

    /**
     * Returns an empty list when the actionTilesEnabled flag is off. Otherwise both tiles are
     * built as active entries with no ressort path.
     */
    private List<Ressort> createActionTiles() {

        if(!mContext.getResources().getBoolean(R.bool.actionTilesEnabled)){
            return new ArrayList<>();
        }

        List<Ressort> newList = new ArrayList<>();
        Ressort regenradarTile = new Ressort();
        Ressort lesereporterTile = null;
        Intent lesereporterIntent = null;

        int regenradarBackgroundId = mContext.getResources().getIdentifier("actiontile_regen_radar",  "drawable", mContext.getPackageName());
        int lesereporterBackgroundId = mContext.getResources().getIdentifier("actiontile_lesereporter", "drawable", mContext.getPackageName());

        // getIdentifier returns 0 for a missing drawable, so both tiles are created only when both
        // drawables exist, and neither is created otherwise.
        if(regenradarBackgroundId > 0 && lesereporterBackgroundId > 0){
            //Regenradar
            regenradarTile.setActionTile(true);
            regenradarTile.setActive(true);
            regenradarTile.setRessortTitle(mContext.getResources().getString(R.string.regenRadarTitle));
            regenradarTile.setAction(true, mContext.getResources().getString(R.string.regenRadarUrl), false, null);
            regenradarTile.setActionBackgroundId(regenradarBackgroundId);

            //Lesereporter
            lesereporterIntent = new Intent(mContext, ReporterActivity.class);
            lesereporterTile = new Ressort();
            lesereporterTile.setActionTile(true);
            lesereporterTile.setActive(true);
            lesereporterTile.setRessortTitle(mContext.getResources().getString(R.string.lesereporterTitle));
            lesereporterTile.setAction(false, null, true, lesereporterIntent);
            lesereporterTile.setActionBackgroundId(lesereporterBackgroundId);

            newList.add(regenradarTile);
            newList.add(lesereporterTile);
        }

        return newList;
    }

    /**
     * Returns null when the specialressort flag is off, which callers use to drop any saved
     * special entry. Otherwise it returns a new active ressort with Ressort.SPECIAL_PATH.
     */
    public static Ressort createSpecialRessort(Context context){
        if(!context.getResources().getBoolean(R.bool.specialressort)){
            return null;
        } else {
            Ressort ressort = new Ressort();
            ressort.setRessortPath(Ressort.SPECIAL_PATH);
            Resources res = context.getResources();
            int titleId = res.getIdentifier("spcial_ressort_name", "string", context.getPackageName());

            // The string is looked up by name, so a build without that resource gets the fixed
            // fallback title.
            String title = titleId != 0 ? res.getString(titleId) : "Spezialressort";
            ressort.setRessortTitle(title);
            ressort.setActive(true);

            return ressort;
        }
    }


    /**
     * Runs on the main thread with the list from doInBackground, so the callback passed to the
     * constructor must not be null.
     */
    @Override protected void onPostExecute(List<Ressort> categories) {
        super.onPostExecute(categories);

        mCallback.fetched(categories);
    }


    /**
     * Receives the merged, saved category list, or the saved configuration after a failure.
     */
    public interface Callback {
        void fetched(List<Ressort> result);
    }
}
