/*
 * Drives a RecyclerView start screen whose one items list holds a top teaser that hosts a
 * fragment, an optional ad banner and ordinary tiles, among them add-more and action tiles. The
 * user can reorder tiles by long-press drag. That list backs the item count, view types, binding,
 * ids and moves. An editing flag is set by a long press and cleared by endEditing or a tile tap.
 * While it is set, delete icons show, bind animation is skipped and top teaser fragments are not
 * attached or detached. When ads are enabled, one ad view moves between banner holders as they
 * attach and detach, so setViewAnimator and setFragmentManager must be called before editing or a
 * teaser attach needs them.
 */
package com.branetra.news.modules.start.scroll;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.makeramen.dragsortadapter.DragSortAdapter;
import com.branetra.news.R;
import com.branetra.news.model.BreakingNews;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.start.flip.topteaser.TopTeaserFragment;
import com.branetra.news.modules.start.scroll.animation.RecyclerViewScrollAnimator;
import com.branetra.news.utils.ads.AdManager;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

class StartScrollAdapter extends DragSortAdapter<StartScrollAdapter.ViewHolder> {
	private static final String TAG = "StartScrollAdapter";

	/**
	 * Null when the AdManager is disabled; hasAd, loadAd and both window callbacks check it before
	 * touching the ad.
	 */
	final private AdManager.Ad ad;
	final private AdManager.OnLoadListener adOnLoadListener;

	boolean hasAd() {
		return ad != null;
	}

	StartScrollAdapter(RecyclerView recyclerView) {
		super(recyclerView);
		this.context = recyclerView.getContext();
		this.inflater = LayoutInflater.from(context);

		AdManager adManager = AdManager.getInstance(context);
		if (adManager.isEnabled()) {
			// This single ad instance is shared by every banner holder the adapter creates.
			ad = adManager.newAd(context, "homepage", "b1", AdManager.SMALL_VALID_AD_SIZES);
			adOnLoadListener = new AdManager.OnLoadListener() {
				@Override
				public void onLoad(AdManager.Ad ad) {
					// hackity hack ahead:
					ad.getAdView();
					// On first load, banners already on screen were attached before the ad was
					// loaded and received nothing, so the attach step is re-run for each visible
					// banner. Layout managers other than LinearLayoutManager skip this.
					if (ad.isFirstLoad()) {
						// yes, this is a re-write of Adapter#onViewAttachedToWindow for AdViewHolder ... and yes, it's ugly :/
						RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
						if (lm instanceof LinearLayoutManager) {
							LinearLayoutManager llm = (LinearLayoutManager) lm;
							int firstVisiblePos = llm.findFirstVisibleItemPosition();
							int lastVisiblePos = llm.findLastVisibleItemPosition();
							// Both positions are NO_POSITION when nothing is visible, for example
							// with an empty list, and then the loop is skipped.
							if (firstVisiblePos != RecyclerView.NO_POSITION && lastVisiblePos != RecyclerView.NO_POSITION) {
								for (int i = firstVisiblePos; i <= lastVisiblePos; ++i) {
									RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(i);
									if (vh instanceof AdBannerViewHolder) {
										// findViewHolderForAdapterPosition can return null for a
										// position with no bound view; the instanceof check
										// filters that out as well as non-banner holders.
										onViewAttachedToWindow((ViewHolder) vh);
									}
								}
							}
						}
					}
				}
			};
			ad.setOnLoadListener(adOnLoadListener);
		} else {
			ad = null;
			adOnLoadListener = null;
		}
	}

	/**
	 * Does nothing when ads are disabled; the result arrives later through adOnLoadListener.
	 */
	void loadAd() {
		if (ad != null) {
			ad.load();
		}
	}

	private List<StartScrollGridItem> items = new ArrayList<>();
	private LayoutInflater inflater;
	private final Context context;

	private boolean editing = false; // edit mode on/off

	private ActionListener actionListener;
	private FragmentManager fragmentManager;
	private RecyclerViewScrollAnimator viewAnimator;

	interface ActionListener {
		void onDelete(StartScrollGridItem item, TileViewHolder vh, int position);
		void onDrop();
		void onItemClick(StartScrollGridItem item, TileViewHolder vh, int position);
	}

	/**
	 * Used both for an empty image URL and for a failed load, so a tile never stays blank.
	 */
	private static void setNoImage(TileViewHolder holder) {
		Resources res = holder.itemView.getContext().getResources();
		holder.imageView.setImageDrawable(res.getDrawable(R.drawable.fallback));
		holder.imageView.setBackgroundColor(res.getColor(R.color.tile_color_no_image));
	}

	/**
	 * Holders are recycled, so an older request is cancelled first; otherwise it could finish late
	 * and overwrite the new item's image.
	 */
	private static void setImage(final TileViewHolder holder, final String imageUrl) {
		final ImageLab imageLab = ImageLab.getInstance(holder.itemView.getContext());
		// If a prior image was being loaded in this View, cancel it.
		imageLab.cancelRequest(holder.imageView);
		if (TextUtils.isEmpty(imageUrl)) {
			setNoImage(holder);
		} else {
			imageLab.load(imageUrl).into(holder.imageView, new ImageLab.Callback() {
				@Override
				public void onSuccess() {
					// Clears the no-image background color that an earlier binding of this
					// recycled holder may have set.
					holder.imageView.setBackgroundColor(Color.TRANSPARENT);
				}

				@Override
				public void onError(Exception e) {
					setNoImage(holder);
				}
			});
		}
	}

	/**
	 * The guard avoids rebinding every item when already in edit mode; viewAnimator must already
	 * be set or runWait throws NullPointerException.
	 */
	private void startEditing() {
		if (!this.editing) {
			this.editing = true;
			this.viewAnimator.runWait();
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns true only if edit mode was actually left, so the caller can tell whether anything
	 * changed.
	 */
	boolean endEditing() {
		if (this.editing) {
			this.editing = false;
			this.viewAnimator.runWait();
			notifyDataSetChanged();
			return true;
		}
		return false;
	}

	@Override
	public int getPositionForId(long id) {
		// A linear scan over getItemId, O(n) per call; an unmatched id is logged and position 0 is
		// returned.
		int n = getItemCount();
		for (int i=0;i<n;i++) {
			if (getItemId(i)==id) {
				return i;
			}
		}
		Log.e(TAG, "!!! no position found for id = "+Long.toHexString(id));
		return 0;
	}

	@Override
	public long getItemId(int position) {
		// The id is the item's int hashCode widened to long, and getPositionForId matches against
		// the same value.
		return this.items.get(position).hashCode();
	}


	@Override
	public boolean move(int fromPosition, int toPosition) {
		// Example: in [teaser, A, B, addMore], move(2,1) gives [teaser, B, A, addMore], while
		// move(1,0) returns false because position 0 is the teaser.
		if (toPosition < 0) {
			return false;
		}
		StartScrollGridItem toItem = this.items.get(toPosition);
		if (toItem.isTopTeaser() || toItem.isAddMore() || toItem.isAdBanner()) {
			return false; // immoveable tile
		}
		// Remove-then-insert works in both directions: from 1 to 3 in [T,A,B,C,M] removes A to
		// give [T,B,C,M], then inserts at 3 to give [T,B,C,A,M].
		this.items.add(toPosition, this.items.remove(fromPosition));
		return true;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder vh;
		final View view;
		// The viewType values come from getItemViewType, which only ever returns the three
		// ViewType constants.
		switch (viewType) {
			case ViewType.TYPE_TOP_TEASER:
				view = this.inflater.inflate(R.layout.topteaser_tile, parent, false);
				vh = new TopTeaserViewHolder(this, view);
				break;
			case ViewType.TYPE_AD_BANNER:
				view = this.inflater.inflate(R.layout.ad_container, parent, false);
				vh = new AdBannerViewHolder(this, view);
				break;
			case ViewType.TYPE_RESSORT_TILE:
				view = this.inflater.inflate(R.layout.content_tile, parent, false);
				vh = new TileViewHolder(this, view);
				break;
			default:
				vh = null;
		}
		return vh;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int position) {
		final StartScrollGridItem item = this.items.get(position);

		if (viewHolder instanceof TileViewHolder) {
			final TileViewHolder holder = (TileViewHolder) viewHolder;
			// The add-more tile returns early, so only its overlay is updated and the title, image
			// and animation steps are skipped.
			if (item.isAddMore()) {
				holder.addMoreLayout.setVisibility(View.VISIBLE);
				return;
			} else {
				holder.addMoreLayout.setVisibility(View.GONE);
			}

			holder.articleTitle.setText(item.getArticleTitle(), TextView.BufferType.SPANNABLE);

			// check if it is an action:
			if (item.isAction() && item.getRessort().getRessortImage() == null) {
				// An action whose ressort has no image shows only the action layout with its
				// background and subtitle, then returns before the image and ressort title are
				// set.
				holder.actionLayout.setVisibility(View.VISIBLE);
				holder.actionLayout.setBackgroundResource(item.getActionBackgroundId());
				holder.articleTitle.setText(item.getRessort().getActionSubtitle());
				return;
			} else if (item.isAction() && item.getRessort().getRessortImage() != null)
			{
				// With an image, the subtitle replaces the article title set above, and binding
				// goes on with the image and the ressort title.
				holder.articleTitle.setText(item.getRessort().getActionSubtitle());
			}
			else
			{
				// Hidden explicitly because a recycled holder may have shown the action layout for
				// an earlier item.
				holder.actionLayout.setVisibility(View.GONE);
			}

			setImage(holder, item.getImageUrl());

			holder.ressortTitle.setText(item.getRessortTitle());

			// Hide topic icon unless it's a topic.
			holder.topicIcon.setVisibility(item.isTopic() ? View.VISIBLE : View.GONE);

			// Resets any spinner that startLoading showed on this recycled holder.
			holder.progressView.setVisibility(View.GONE);

			// startEditing and endEditing call notifyDataSetChanged, so every tile rebinds and the
			// delete icon follows the mode.
			holder.deleteView.setVisibility(editing ? View.VISIBLE : View.GONE);

			if (! editing) {
				this.viewAnimator.onAnimateViewHolder(holder, position);
			}
		} else if (viewHolder instanceof TopTeaserViewHolder) {
			// bind creates the teaser fragment on first use and only updates its arguments
			// afterwards; the click-blocking flag follows edit mode.
			Log.e(TAG, "onBindViewHolder(TopTeaserViewHolder)");
			((TopTeaserViewHolder) viewHolder).bind(item.getRessort(), item.getBreakingNews());
			// verhindere, dass im Edit-Mode auf das TopTeaser-Layout geklickt werden kann.
			if (viewHolder.itemView instanceof StartScrollTopTeaserLayout) {
				((StartScrollTopTeaserLayout) viewHolder.itemView).disableClicks = editing;
			}
		}

	}

	@Override
	public void onViewAttachedToWindow(ViewHolder holder) {
		// Teaser fragments are added only outside edit mode. For a banner, the shared ad view is
		// first removed from any earlier parent, because Android refuses to add a view that
		// already has one.
		if (! editing && holder instanceof TopTeaserViewHolder) {
			Log.e(TAG, "onViewAttachedToWindow(TopTeaserViewHolder)");
			((TopTeaserViewHolder) holder).attach();
		} else if (holder instanceof AdBannerViewHolder) {
			if (ad != null) {
				final PublisherAdView adView = ad.getAdView();
				ViewParent p = adView.getParent();
				if (p instanceof ViewGroup) {
					((ViewGroup) p).removeView(adView);
				}
				// If the ad is not loaded yet, the banner stays empty until the first-load
				// listener re-runs this method.
				if (ad.isLoaded()) {
					if (holder.itemView instanceof FrameLayout) {
						FrameLayout frameLayout = ((FrameLayout) holder.itemView);
						frameLayout.addView(adView);
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER);
						// The same dimension resource gives the top and bottom margins.
						lp.topMargin=lp.bottomMargin=adView.getResources().getDimensionPixelSize(R.dimen.default_size);
						adView.setLayoutParams(lp);
					}
				}
			}
		}
	}

	@Override
	public void onViewDetachedFromWindow(ViewHolder holder) {
		if (!editing && holder instanceof TopTeaserViewHolder) {
			Log.e(TAG, "onViewDetachedFromWindow(TopTeaserViewHolder)");
			((TopTeaserViewHolder) holder).detach();
		} else if (holder instanceof AdBannerViewHolder) {
			if (ad != null) {
				final PublisherAdView adView = ad.getAdView();
				// Removed only when this holder is the current parent, since another banner may
				// already have taken the shared view.
				if (adView.getParent() == holder.itemView) {
					((ViewGroup) adView.getParent()).removeView(adView);
				}
			}
		}
	}

	/**
	 * Each teaser holder owns its own fragment and uses its itemView's id as the fragment
	 * container id.
	 */
	private class TopTeaserViewHolder extends ViewHolder {
		/*default*/ TopTeaserFragment fragment;
		/*default*/ int id = 0;

		/*default*/ TopTeaserViewHolder(DragSortAdapter<ViewHolder> adapter, View itemView) {
			super(adapter, itemView);
			// Takes the low 32 bits of the clock and then their absolute value; attach passes this
			// id to the fragment transaction as the container.
			this.id = (int) System.currentTimeMillis();
			this.id = Math.abs(this.id);
			itemView.setId(id);
			Log.d(TAG, "TopTeaser ID: " + id);
		}

		/*default*/ void bind(Ressort ressort, BreakingNews breakingNews) {
			// Later binds reuse the fragment; an IllegalStateException from updateArguments is
			// caught and logged so binding continues.
			if (this.fragment == null) {
				this.fragment = TopTeaserFragment.newInstance(ressort, breakingNews);
			} else {
				try {
					this.fragment.updateArguments(ressort, breakingNews);
				} catch (IllegalStateException e) {
					Log.e(TAG, "kotz");
				}
			}
		}

		/*default*/ void attach() { // executes on viewAttachedToWindow
			// Only a fragment that is not yet added is added; commitAllowingStateLoss does not
			// throw when called after the activity state has been saved.
			if (this.fragment != null && !this.fragment.isAdded()) {
				try {
					Log.d(TAG, id + "");
					fragmentManager.beginTransaction().add(id, this.fragment).commitAllowingStateLoss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Mirrors attach: the fragment is removed only if it is currently added, and
		 * fragmentManager must be set.
		 */
		void detach() {
			// remove fragment
			if (this.fragment != null && this.fragment.isAdded()) {
				try {
					fragmentManager.beginTransaction().remove(this.fragment).commitAllowingStateLoss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class AdBannerViewHolder extends ViewHolder {
		AdBannerViewHolder(DragSortAdapter<ViewHolder> adapter, View itemView) {
			super(adapter, itemView);
			// A one-pixel minimum height keeps the empty banner cell from having zero height
			// before an ad view is added.
			itemView.setMinimumHeight(1);
		}
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Out-of-range positions or a null list fall back to the tile type.
		if (position < 0 || this.items == null || position >= this.items.size()) {
			return ViewType.TYPE_RESSORT_TILE;
		}
		StartScrollGridItem item = this.items.get(position);
		if (item.isTopTeaser()) {
			return ViewType.TYPE_TOP_TEASER;
		}
		if (item.isAdBanner()) {
			return ViewType.TYPE_AD_BANNER;
		}
		return ViewType.TYPE_RESSORT_TILE;
	}

	@Override
	public void onDrop() {
		// The drag library reports the end of a drag here, and the drop is forwarded only when a
		// listener is set.
		if (this.actionListener != null) {
			this.actionListener.onDrop();
		}
	}

	/**
	 * A common base so the adapter can be typed over all three holder kinds.
	 */
	public class ViewHolder extends DragSortAdapter.ViewHolder {
		public ViewHolder(final DragSortAdapter<ViewHolder> adapter, View itemView) {
			super(adapter, itemView);
		}
	}

	class TileViewHolder extends ViewHolder {
		private TextView ressortTitle;
		private TextView articleTitle;
		private View progressView;
		private ImageView imageView;
		private FrameLayout addMoreLayout;
		private FrameLayout actionLayout;
		private View deleteView;
		private ImageView topicIcon;

		TileViewHolder(DragSortAdapter<ViewHolder> adapter, View itemView) {
			super(adapter, itemView);
			this.imageView = (ImageView) itemView.findViewById(R.id.tileImageView);
			this.articleTitle = (TextView) itemView.findViewById(R.id.articleTitle);
			this.ressortTitle = (TextView) itemView.findViewById(R.id.ressortTitle);
			this.topicIcon = (ImageView) itemView.findViewById(R.id.topicIcon);
			this.addMoreLayout = (FrameLayout) itemView.findViewById(R.id.addTopic);
			this.actionLayout = (FrameLayout) itemView.findViewById(R.id.actionTile);
			this.progressView = itemView.findViewById(R.id.progress);
			this.deleteView = itemView.findViewById(R.id.tileDeleteImg);

			this.deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion only acts in edit mode with a listener set, and never for the
					// add-more tile.
					final int position = getAdapterPosition();
					// A tile whose position is pending after a change (NO_POSITION) ignores the tap.
					if (position == RecyclerView.NO_POSITION) return;
					final StartScrollGridItem item = items.get(position);
					if (editing && actionListener != null && item.isAddMore() == false) {
						actionListener.onDelete(item, TileViewHolder.this, position);
					}
				}
			});

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap in edit mode, or with no listener, leaves edit mode instead of opening
					// the item.
					if (editing || actionListener == null) {
						endEditing();
						return;
					}
					final int position = getAdapterPosition();
					if (position == RecyclerView.NO_POSITION) return;
					final StartScrollGridItem item = items.get(position);
					actionListener.onItemClick(item, TileViewHolder.this, position);
				}
			});
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// A long press on any tile except add-more enters edit mode and starts the
					// drag in the same gesture.
					final int position = getAdapterPosition();
					if (position == RecyclerView.NO_POSITION) return false;
					final StartScrollGridItem item = items.get(position);
					if (! item.isAddMore()) {
						startEditing();
						startDrag();
						return true;
					}
					return false;
				}
			});
		}

		/**
		 * The spinner stays until the next bind of this holder hides it.
		 */
		void startLoading() {
			this.progressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the live list, not a copy; setItems likewise stores the given list by reference.
	 */
	public List<StartScrollGridItem> getItems() {
		return items;
	}
	public void setItems(List<StartScrollGridItem> items) {
		this.items = items;
	}
	void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}
	void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}
	void setViewAnimator(RecyclerViewScrollAnimator viewAnimator) {
		this.viewAnimator = viewAnimator;
	}
	/**
	 * Shared by getItemViewType and onCreateViewHolder to choose the layout and holder class.
	 */
	interface ViewType {
		int TYPE_TOP_TEASER = 0;
		int TYPE_AD_BANNER = 1;
		int TYPE_RESSORT_TILE = 2;
	}
}
