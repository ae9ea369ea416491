/*
 * Binds each PushCategory to a row with a checkbox and turns a user toggle into a GCMChannelClient
 * registration change. A toggle first updates the category in the list, then requires GCM
 * registration and network access before calling handleRegistration; if either is missing, a toast
 * appears and the checkbox is reverted. The onRegistered callbacks then have the host GCMFragment
 * store the flags, show a toast and stop the progress indicator. A failure either flips the named
 * category back or, when no name is given, asks the fragment to resync the whole list. The code
 * casts the fragment to GCMFragment and its activity to DialogActionBarActivity.
 */
package com.branetra.news.modules.push;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.PushCategory;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PushCategoryAdapter extends ArrayAdapter<PushCategory> {

	private static final String TAG = "PushCategoryAdapter";

	private final Fragment mFragment;
	private LayoutInflater mInflater = null;
	/**
	 * Keeps the current toast so that showing a new one, or pausing, can cancel it first.
	 */
	private Toast lastToast = null;
	/**
	 * A null callback counts as registered, so toggles then go straight to the network check.
	 */
	public GcmRegistrationCallback mGcmRegistrationCallback;
	private boolean isEnabled = true;
	/**
	 * Replaced in the constructor by the very list passed to ArrayAdapter, so the clear and addAll
	 * calls on the adapter change what getView reads.
	 */
	private List<PushCategory> mList = new ArrayList<PushCategory>();

	static class ViewHolder {
		protected TextView title;
		protected CheckBox checkbox;
	}

	public PushCategoryAdapter(Fragment fragment, List<PushCategory> list, GcmRegistrationCallback
			gcmRegistrationCallback) {
		super(fragment.getActivity(), R.layout.push_category_item, list);
		mFragment = fragment;
		mInflater = LayoutInflater.from(fragment.getActivity());
		mGcmRegistrationCallback = gcmRegistrationCallback;
		mList = list;
	}

	public interface GcmRegistrationCallback{
		public boolean isRegistered();
	}

	public void cancelToast() {
		if (lastToast != null) {
			lastToast.cancel();
		}
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	private void showToast(int msg, int length) {
		cancelToast();
		FragmentActivity activity = mFragment.getActivity();

		// Does nothing once the fragment has lost its activity or is detached.
		if (activity != null && ! mFragment.isDetached()) {
			lastToast = Toast.makeText(activity, msg, length);
			lastToast.show();
		}
	}

	/**
	 * Static, so all adapter instances share it; it is false only while getView binds a row.
	 */
	private static boolean initialized = false;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Reads the category from mList rather than getItem, which works only because both refer
		// to the same list.
		final PushCategory category = mList.get(position);

		ViewHolder holder;

		if (rowView == null) {
			holder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.push_category_item, null, false);

			holder.title = (TextView) rowView.findViewById(R.id.label);
			holder.checkbox = (CheckBox) rowView.findViewById(R.id.check);
			holder.checkbox.setOnCheckedChangeListener(null);

			rowView.setTag(holder);
		}

		else {
			holder = (ViewHolder) rowView.getTag();
		}

		initialized = false;

		holder.title.setText(category.getTitle());

		holder.checkbox.setEnabled(isEnabled);

		// A recycled row still carries the listener of its earlier position, so it is removed
		// before setChecked to stop that listener from changing another category.
		holder.checkbox.setOnCheckedChangeListener(null);
		holder.checkbox.setChecked(category.isEnabled());

		holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				category.setEnabled(compoundButton.isChecked());
				mList.set(position, category);

				// While a row is being bound, the model is updated but no registration request is
				// sent.
				if (!initialized) {
					return;
				}

				((DialogActionBarActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(true);

				// Registration is checked before connectivity, so an unregistered device shows
				// push_not_available even when offline.
				if ((mGcmRegistrationCallback == null || mGcmRegistrationCallback.isRegistered())) {
					if (NetworkUtils.getInstance(mFragment.getActivity()).isOnline()) {
						GCMChannelClient.getInstance(mFragment.getActivity()).handleRegistration(category.getName(),
								isChecked, onRegistered);
					} else {
						showToast(R.string.noNetworkDialogMessage, Toast.LENGTH_LONG);
						reset(compoundButton, isChecked);
					}
				} else {
					showToast(R.string.push_not_available, Toast.LENGTH_LONG);
					reset(compoundButton, isChecked);
				}

			}

			// Puts both the checkbox and the category back to the state before the toggle, and
			// stops the progress indicator that onCheckedChanged started.
			private void reset(CompoundButton compoundButton, boolean isChecked) {
				compoundButton.setChecked(!isChecked);
				category.setEnabled(compoundButton.isChecked());
				mList.set(position, category);

				((DialogActionBarActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			}

		});

		initialized = true;

		return rowView;
	}

	/**
	 * Each callback works only while the fragment is attached, since it needs the fragment's
	 * activity for settings, toasts and the progress indicator.
	 */
	GCMChannelClient.OnPushChannelRegistrationChanged onRegistered = new GCMChannelClient.OnPushChannelRegistrationChanged() {

		@Override
		public void onAdded(String channel) {
			FragmentActivity activity = mFragment.getActivity();

			if (activity != null && !mFragment.isDetached()) {
				((GCMFragment) mFragment).updateAppSettings(mList);

				showToast(R.string.category_added, Toast.LENGTH_SHORT);
				((DialogActionBarActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			}
		}

		@Override
		public void onRemoved() {
			FragmentActivity activity = mFragment.getActivity();

			if (activity != null && !mFragment.isDetached()) {
				((GCMFragment) mFragment).updateAppSettings(mList);

				showToast(R.string.category_removed, Toast.LENGTH_SHORT);
				((DialogActionBarActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			}
		}

		@Override
		public void onFailure(Throwable t, boolean isChecked, String category) {
			FragmentActivity activity = mFragment.getActivity();

			if (activity != null && !mFragment.isDetached()) {
				// With no category name the local state cannot be matched, so the whole list is
				// reloaded; otherwise each category with that name is flipped back to the opposite
				// of the attempted value.
				if (TextUtils.isEmpty(category)) {
					((GCMFragment) mFragment).syncChannels();
				} else {
					for (PushCategory pushCategory : mList) {
						if (pushCategory.getName().equals(category)) {
							pushCategory.setEnabled(!isChecked);
						}
					}

					notifyDataSetChanged();
				}

				showToast(R.string.push_settings_could_not_saved, Toast.LENGTH_LONG);
				((DialogActionBarActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	};
}
