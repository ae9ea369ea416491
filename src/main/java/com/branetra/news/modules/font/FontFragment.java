/*
 * Lets the user pick one of three font sizes (small, medium, large) from the zoom list in
 * GlobalSettings, using three row containers that each hold a checkbox. onCreate reads the
 * available zooms and the current zoom once. onCreateView sets the initial check state and then
 * wires the click and check listeners. The check listeners keep exactly one box checked, start
 * SettingsService to store the new size, send a tracking event and then update mActiveFontSize.
 * That field is shared by all three listeners and is what tells them whether a box is already the
 * active size.
 */
package com.branetra.news.modules.font;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.cache.SettingsService;

import java.util.List;

/**
 * Displays a Fragment with font size information
 */
public class FontFragment extends Fragment {

    private static final String TAG = FontFragment.class.getSimpleName();
    /**
     * Read in onCreate and used only there, to get the zoom list and the current zoom.
     */
    GlobalSettings mSettings;
    /**
     * Read by index only: 0 is small, 1 is medium and 2 is large. The list must hold at least
     * three entries, or get(1) or get(2) throws.
     */
    private List<String> mAvailableZooms;
    /**
     * The zoom currently in effect. The check listeners compare against it to skip a re-tap on the
     * active size, and use its old value in the tracking event before overwriting it.
     */
    private String mActiveFontSize;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FontFragment.
     */
    public static Fragment newInstance() {
        return new FontFragment();
    }

    public FontFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = GlobalSettings.getInstance(getActivity());
        mAvailableZooms = mSettings.getAvailableZooms();
        mActiveFontSize = mSettings.getCurrentZoom();

        // Needed so that onCreateOptionsMenu is called, which is where the action bar title is
        // set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        ((DialogActionBarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.fonts));
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_font, viewGroup, false);

        LinearLayout llFontSmall = (LinearLayout) view.findViewById(R.id.smallContainer);
        LinearLayout llFontMedium = (LinearLayout) view.findViewById(R.id.mediumContainer);
        LinearLayout llFontBig = (LinearLayout) view.findViewById(R.id.largeContainer);

        final CheckBox smallIcon = (CheckBox) llFontSmall.findViewById(R.id.active);
        final CheckBox mediumIcon = (CheckBox) llFontMedium.findViewById(R.id.active);
        final CheckBox largeIcon = (CheckBox) llFontBig.findViewById(R.id.active);

        ImageView editIconSmall = (ImageView) llFontSmall.findViewById(R.id.edit);
        ImageView editIconMedium = (ImageView) llFontMedium.findViewById(R.id.edit);
        ImageView editIconLarge = (ImageView) llFontBig.findViewById(R.id.edit);

        TextView txtvFontSmall = (TextView) llFontSmall.findViewById(R.id.categoryTitle);
        TextView txtvFontMedium = (TextView) llFontMedium.findViewById(R.id.categoryTitle);
        TextView txtvFontBig = (TextView) llFontBig.findViewById(R.id.categoryTitle);

        txtvFontSmall.setText("Klein");
        txtvFontMedium.setText("Mittel");
        txtvFontBig.setText("Groß");

        //we don't need the edit images
        editIconSmall.setVisibility(View.GONE);
        editIconMedium.setVisibility(View.GONE);
        editIconLarge.setVisibility(View.GONE);

        // The initial state is set before any OnCheckedChangeListener is attached, so these calls
        // do not save a setting or send a tracking event. Any zoom that matches neither index 0
        // nor index 1 falls through to large.
        if (mActiveFontSize.equals(mAvailableZooms.get(0))) {
            smallIcon.setChecked(true);
            mediumIcon.setChecked(false);
            largeIcon.setChecked(false);
        } else if (mActiveFontSize.equals(mAvailableZooms.get(1))) {
            smallIcon.setChecked(false);
            mediumIcon.setChecked(true);
            largeIcon.setChecked(false);
        } else {
            smallIcon.setChecked(false);
            mediumIcon.setChecked(false);
            largeIcon.setChecked(true);
        }

        // A tap anywhere on the row only flips its checkbox. The check listener below then decides
        // whether the new state stands.
        llFontSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smallIcon.setChecked(!smallIcon.isChecked());
            }
        });

        llFontMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediumIcon.setChecked(!mediumIcon.isChecked());
            }
        });

        llFontBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                largeIcon.setChecked(!largeIcon.isChecked());
            }
        });

        // The box's state has already changed when this runs. So when small becomes checked,
        // clearing medium and large fires their listeners with isChecked false, and their
        // else-branch sees small checked and does nothing. The else-branch here stops the only
        // checked box from being unchecked: a tap on the active row re-checks it at once.
        smallIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !mActiveFontSize.equals(mAvailableZooms.get(0))) {
                    mediumIcon.setChecked(false);
                    largeIcon.setChecked(false);
                    // The new zoom is passed to the SettingsService action. The fragment does not
                    // write GlobalSettings itself.
                    SettingsService.startActionSetCurrentFontSize(getActivity(), mAvailableZooms.get(0));
                    TrackingUtils.getTracker(getActivity()).trackEvent(
                            R.string.tracking_event_category_article,
                            R.string.tracking_event_action_menu_article,
                            R.string.tracking_event_label_dec,
                            Long.valueOf(Long.parseLong(mActiveFontSize)));
                    // Assigned only after tracking, so that the event above carries the size being
                    // left.
                    mActiveFontSize = mAvailableZooms.get(0);
                } else if (!mediumIcon.isChecked() && !largeIcon.isChecked()) {
                    //do stay checked when mediumIcon and largeIcon are not checked
                    buttonView.setChecked(true);
                }
            }
        });

        mediumIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !mActiveFontSize.equals(mAvailableZooms.get(1))) {
                    smallIcon.setChecked(false);
                    largeIcon.setChecked(false);
                    SettingsService.startActionSetCurrentFontSize(getActivity(), mAvailableZooms.get(1));
                    TrackingUtils.getTracker(getActivity()).trackEvent(
                            R.string.tracking_event_category_article,
                            R.string.tracking_event_action_menu_article,
                            (mActiveFontSize.equals(mAvailableZooms.get(2)) ? R.string.tracking_event_label_dec : R.string.tracking_event_label_inc),
                            Long.valueOf(Long.parseLong(mActiveFontSize)));
                    mActiveFontSize = mAvailableZooms.get(1);
                } else if (!smallIcon.isChecked() && !largeIcon.isChecked()) {
                    //do stay checked when smallIcon and largeIcon are not checked
                    buttonView.setChecked(true);
                }
            }
        });

        largeIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !mActiveFontSize.equals(mAvailableZooms.get(2))) {
                    smallIcon.setChecked(false);
                    mediumIcon.setChecked(false);
                    SettingsService.startActionSetCurrentFontSize(getActivity(), mAvailableZooms.get(2));
                    TrackingUtils.getTracker(getActivity()).trackEvent(
                            R.string.tracking_event_category_article,
                            R.string.tracking_event_action_menu_article,
                            R.string.tracking_event_label_inc,
                            Long.valueOf(Long.parseLong(mAvailableZooms.get(2))));
                    mActiveFontSize = mAvailableZooms.get(2);
                } else if (!smallIcon.isChecked() && !mediumIcon.isChecked()) {
                    //do stay checked when smallIcon and mediumIcon are not checked
                    buttonView.setChecked(true);
                }
            }
        });

        return view;
    }
}
