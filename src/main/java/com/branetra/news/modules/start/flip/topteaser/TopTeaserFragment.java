/*
 * Shows a Ressort's top teasers in a looping pager with a circle indicator, plus a breaking news
 * banner while that news has not been read. The Ressort and BreakingNews come from the arguments
 * on first creation and from saved state afterwards, and onSaveInstanceState saves them again.
 * While resumed, the fragment is registered on the EventBus. Next and previous events move the
 * pager, and a new-teasers event replaces the adapter; each handler reschedules the auto-swipe
 * task on the one Timer. onPause unregisters and cancels that task, and onResume registers again
 * and schedules a fresh one.
 */
package com.branetra.news.modules.start.flip.topteaser;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.imbryk.viewPager.LoopViewPager;
import com.branetra.auth.Authenticator;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.BreakingNews;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.media.gallery.CirclePageIndicator;
import com.branetra.news.modules.article.media.gallery.SwipeTimer;
import com.branetra.news.modules.start.event.OnNewTopTeasersAvailableEvent;
import com.branetra.news.modules.start.event.OnNextTopTeaserSelectedEvent;
import com.branetra.news.modules.start.event.OnPreviousTopTeaserSelectedEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class TopTeaserFragment extends BaseFragment
{

	private static final String	TAG				= "TopTeaserFragment";
	/**
	 * These keys serve both the argument Bundle and the saved state.
	 */
	private static final String ARG_TOP_TEASERS = "ARG_TOP_TEASERS";
	private static final String ARG_BREAKING_NEWS = "ARG_BREAKING_NEWS";
	private Ressort				mTopTeaser		= null;
	private BreakingNews mBreakingNews = null;
	private TopTeaserAdapter	mAdapter		= null;
	private LoopViewPager			mPager			= null;
	/**
	 * A single Timer, created in onCreate, runs every auto-swipe task this fragment schedules.
	 */
	private Timer				mTimer			= null;
	private CirclePageIndicator	mCirclePageIndicator;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo infoMenu)
	{
		super.onCreateContextMenu(menu, v, infoMenu);
		

	}

	/**
	 * Holds the latest teasers from OnNewTopTeasersAvailableEvent until onActivityCreated applies
	 * them and clears the field.
	 */
	private Ressort	mNewData		= null;

	/**
	 * Multiplier for the starting pager index set in onViewCreated.
	 */
	public final static int LOOPS = 1000;

	/**
	 * The currently scheduled auto-swipe task, cancelled before a replacement is scheduled.
	 */
	private TimerTask mTimerTask;
	
	private Authenticator.OnAuthenticationFinished mAuthCallback;

	
	public static TopTeaserFragment newInstance(Ressort topTeasers, BreakingNews breakingNews)
	{

		TopTeaserFragment fragment = new TopTeaserFragment();
		fragment.updateArguments(topTeasers, breakingNews);

		return fragment;
	}

	public TopTeaserFragment()
	{
	}
	/**
	 * Replaces the whole argument Bundle. It is read only by onCreate, and only when there is no
	 * saved state.
	 */
	public void updateArguments(Ressort topTeasers, BreakingNews breakingNews)
	{
        Bundle args = new Bundle();
        args.putParcelable(ARG_TOP_TEASERS, topTeasers);
        args.putParcelable(ARG_BREAKING_NEWS, breakingNews);
        setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Saved state takes precedence, so data saved in onSaveInstanceState survives recreation
		// instead of the original arguments.
		if (savedInstanceState == null)
		{
			
			mTopTeaser = getArguments().getParcelable(ARG_TOP_TEASERS);
			mBreakingNews = getArguments().getParcelable(ARG_BREAKING_NEWS);
			
		}else
		{
			mTopTeaser = savedInstanceState.getParcelable(ARG_TOP_TEASERS);
			mBreakingNews = savedInstanceState.getParcelable(ARG_BREAKING_NEWS);

		}

		// The adapter exists before any view; with a null Ressort its count is 0.
		mAdapter = new TopTeaserAdapter(getActivity(), mTopTeaser);
		  mTimer = new Timer();
		  mTimerTask = null;
		  
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Returning null here means no view is made, so the framework does not call onViewCreated
		// and its use of mTopTeaser is skipped.
		if (isDetached() || mTopTeaser==null)
		{
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_top_teaser, container, false);

		mPager = (LoopViewPager) rootView.findViewById(R.id.viewpagerTopTeasers);
		mPager.setAdapter(mAdapter);
		mPager.setOffscreenPageLimit(1);

		mCirclePageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.circlesIndicator);
		mCirclePageIndicator.setViewPager(mPager);
		// The indicator is given the article count directly rather than taking it from the pager's
		// index range.
		mCirclePageIndicator.setRealCount(mTopTeaser.getArticles().size());
		
		if( hasBreakingNews() )
		{
			LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.breakingsNewsTeaser);
			FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.breakingNewsContent);
			
			linearLayout.setVisibility(View.VISIBLE);
			frameLayout.setVisibility(View.VISIBLE);
			
			TextView headline = (TextView) frameLayout.findViewById(R.id.breakingNewsTitle);
			String title = mBreakingNews.getTitle();
			  // The headline uses the title when non-empty, else the subtitle unless it is null or
			  // the literal "null | null", else it is hidden.
			  if( title != null && !title.equals("") )
			  {
				  headline.setText(title);
			  }else if( mBreakingNews.getSubTitle() != null && !mBreakingNews.getSubTitle().equals("null | null") )
			  {
				  headline.setText(mBreakingNews.getSubTitle());
			  }else
			  {
				  headline.setVisibility(View.GONE);
			  }
			
			

			  
			  TextView text = (TextView) frameLayout.findViewById(R.id.breakingNewsText);
			  
			  // The body uses the title when non-empty, else the breaking news text when
			  // non-empty, else the title as it is.
			  String txt = mBreakingNews.getTitle();
			  
			  if( txt != null && !txt.equals("") )
			  {
				  text.setText(txt);
			  }else if( mBreakingNews.getText() != null && !mBreakingNews.getText().equals("") )
			  {
				  text.setText(mBreakingNews.getText());
			  }else
			  {
				  text.setText(mBreakingNews.getTitle());
			  }
			  
			  TextView hrefURL = (TextView) frameLayout.findViewById(R.id.articleURL);
			  
			  String href = mBreakingNews.getArticleURL();
			  
			  // A null or empty article URL hides its view.
			  if( href != null && !href.equals("") )
			  {
				  hrefURL.setText(href);
				  
			  }else
			  {
				  hrefURL.setVisibility(View.GONE);
			  }
			  
				
				
		}

		Log.v(getName(), "onCreateView");
		
		return rootView;
	}

	
	private boolean hasBreakingNews()
	{
		// Breaking news shows unless it was read: MainActivity.onBreakingNewsClicked marks it by the
		// banner's text, which is its title.
		return mBreakingNews != null && GlobalSettings.getInstance(getActivity()).isBreakingNewsNeededToShow(mBreakingNews.getTitle());
	}
	
	
	@Override
	public void onDestroyView()
	{
		Log.d(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Example: 5 articles give 5 * 1000 / 2 = 2500, and 2500 % 5 = 0, so the adapter shows the
		// first article.
		mPager.setCurrentItem(mTopTeaser.getArticles().size() * LOOPS / 2);
		mAdapter.notifyDataSetChanged();

		
		Log.v(getName(), "onViewCreated");
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		outState.putParcelable(ARG_TOP_TEASERS, mTopTeaser);
		outState.putParcelable(ARG_BREAKING_NEWS, mBreakingNews);
		super.onSaveInstanceState(outState);
	}
	
    @Override public void onDestroy() {
      super.onDestroy();
    }
    
    @Override public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
  	Log.v(getName(), "activity created");


      // Teasers delivered by OnNewTopTeasersAvailableEvent before the view was made again are
      // applied here, replacing the adapter and restarting the auto-swipe task.
      if (mNewData != null)
      {
      	 mTopTeaser = mNewData;
      	 if (mTimerTask != null) mTimerTask.cancel();
      	 mAdapter = new TopTeaserAdapter(getActivity(),mTopTeaser);
  		 mPager.setAdapter(mAdapter);
  		 mNewData = null;

  		mTimerTask	= SwipeTimer.initAutoSwipeTimer(mPager, mTimer);
      }
    }

	@Override
	public void onDetach()
	{
		Log.d(TAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		// Unregistering first stops event handlers from touching the pager while paused. purge
		// drops the cancelled tasks from the Timer's queue.
		EventBus.getDefault().unregister(this);
		if(mTimerTask != null)
		{
			mTimerTask.cancel();
		}
		mTimerTask = null;
		
	  mTimer.purge();
	  
      Log.v(getName(), "onPause");


      super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		EventBus.getDefault().register(this);	
	  // A fresh auto-swipe task is scheduled on every resume on the single Timer created in
	  // onCreate, in place of one that onActivityCreated started.
	  if (mTimerTask != null) mTimerTask.cancel();
	  mTimerTask	= SwipeTimer.initAutoSwipeTimer(mPager, mTimer);
      Log.v(getName(), "onResume");

	}

	
	public void onEventMainThread(OnNextTopTeaserSelectedEvent e)
	{
		// Steps one page right when possible, else jumps to item 1 without animation, falling back
		// to item 0 if that throws. The cancelled task is then passed back into the rescheduling
		// call.
		mTimerTask.cancel();
		if (mPager.canScrollHorizontally(1))
		{
			int pagerIndex = mPager.getCurrentItem() + 1;
			mPager.setCurrentItem(pagerIndex, true);
		}
		else
		{

			try
			{
				mPager.setCurrentItem(1, false);
			}
			catch (Exception ex)
			{

				mPager.setCurrentItem(0, false);
			}
		}
		
		mTimerTask	= SwipeTimer.initAutoSwipeTimer(mPager, mTimer, mTimerTask);
	}
	
	public void onEventMainThread(OnPreviousTopTeaserSelectedEvent p)
	{
		mTimerTask.cancel();
		// Steps one page left when possible, else jumps to the adapter's last index. For example,
		// 5 articles give index 4.
		if (mPager.canScrollHorizontally(-1))
		{
			int pagerIndex = mPager.getCurrentItem();
			
			mPager.setCurrentItem(pagerIndex -1, true);
		}
		else
		{
			int pagerIndex = mAdapter.getCount() - 1;
			mPager.setCurrentItem(pagerIndex, true);
		}
		
		mTimerTask	= SwipeTimer.initAutoSwipeTimer(mPager, mTimer, mTimerTask);
	}
	


	public void onEventMainThread(OnNewTopTeasersAvailableEvent e)
	{
		// Stored for a view made again (onActivityCreated), and shown at once, as the fragment is
		// registered only while resumed.
		this.mNewData = e.getTopTeasers();
		mTopTeaser = mNewData;
		mAdapter = new TopTeaserAdapter(getActivity(), mTopTeaser);
		mPager.setAdapter(mAdapter);
		// The indicator's count follows the new article count; the rescheduling call receives the
		// current task.
		mCirclePageIndicator.setRealCount(mTopTeaser.getArticles().size());
		mTimerTask	= SwipeTimer.initAutoSwipeTimer(mPager, mTimer, mTimerTask);
	}


	@Override
	protected String getName()
	{
		// Used as the log tag by the lifecycle callbacks.
		return TAG;
	}

}
