/*
 * Builds one pager page per article of a Ressort and reduces each pager position modulo the
 * article count, so any large index maps onto a real article. Each page shows the article's
 * subtitle, its filtered title (with a plus icon prepended for plus content) and its flip image.
 * The image is loaded from a cached file when one exists, otherwise from its URL. Tapping a page
 * runs an authentication check for that article's node and paywall property. When allowed, it
 * opens ArticlePagerActivity at the article's list index; when not, it opens the auth screen with
 * the same callback.
 */
package com.branetra.news.modules.start.flip.topteaser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.imbryk.viewPager.LoopViewPager;
import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.plus.PlusContent;
import com.branetra.news.utils.text.Filter;

import java.io.File;

public class TopTeaserAdapter extends PagerAdapter
{

	private String			TAG				= "TopTeaserAdapter";


	/**
	 * A null Ressort makes getCount return 0 and instantiateItem return null.
	 */
	private Ressort	mTopTeaser		= null;
	private Context			mContext		= null;

	/**
	 * Replaced on every tap, so it holds only the callback of the most recent click.
	 */
	private Authenticator.OnAuthenticationFinished mAuthCallback;

	private LayoutInflater	mLayoutInflater;

	public TopTeaserAdapter(Context context, Ressort topTeaser)
	{
		super();
		this.mTopTeaser = topTeaser;
		this.mContext = context;
	}

	/**
	 * Removes the view that instantiateItem added; the container is cast to LoopViewPager just as
	 * when adding.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{

		((LoopViewPager) container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(final ViewGroup container,final int pos)
	{

		
		if(mTopTeaser==null)
		{
			return null;
		}
		
		// Example: pager position 7 with 5 articles gives list index 2. It needs a non-empty
		// article list.
		final int position = pos%mTopTeaser.getArticles().size();
		
		
		final Article article = mTopTeaser.getArticles().get(position);

		mLayoutInflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// populate view
		View rootView = mLayoutInflater.inflate(R.layout.fragment_top_teaser_item, null);
		// The view is inflated without a parent and is attached by the addView call at the end.
		if (rootView == null)
		{
			return null;
		}
		rootView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
	    	  
	    	  // The callback captures the reduced list index, not the pager position, so the
	    	  // article screen receives an index valid in the Ressort.
	    	  mAuthCallback = new Authenticator.OnAuthenticationFinished() {
			        @Override public void onAllowed(Context context) {
				  loadArticle(context, position, mTopTeaser);
			        }
			  
			        @Override public void onNotAllowed() {
				  // The same callback object is handed to the auth screen.
				  AuthActivity.openUniversalScreen(mContext, -1, this);
			        }
			      };
			      Authenticator.getInstance(mContext).checkSection(-1, mAuthCallback, article.getArticleNodeId(), null, article.getPaywallProperty());
				

			}
		});

		mContext.getResources();

		TextView subTitleView = (TextView) rootView.findViewById(R.id.topTeaserSubTitle);
		String subTitle = article.getFormattedSubTitle(true);
		// An empty subtitle hides its view instead of leaving a blank line.
		if (!subTitle.isEmpty())
		{
			subTitleView.setText(subTitle);
		}
		else
		{
			subTitleView.setVisibility(View.GONE);
		}

		TextView titleView = (TextView) rootView.findViewById(R.id.topTeaserArticleTitle);
		CharSequence text = Filter.filterString(article.getFormattedTitle());
		// The title is set as spannable text and hidden when the filtered text is empty.
		if (PlusContent.isPlus(article)) {
			text = PlusContent.prepend(PlusContent.Icon.WHITE, text);
		}
		titleView.setText(text, BufferType.SPANNABLE);
		titleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

		ImageView imgView = (ImageView) rootView.findViewById(R.id.topTeaserItemImageView);
		imgView.setScaleType(ScaleType.CENTER_CROP);
		
		// Without a flip image URL no image is loaded and the title keeps the layout's colour.
		if (!TextUtils.isEmpty(article.getFlipImageURL()))
		{
			   ImageLab imageLab = ImageLab.getInstance(mContext);
		
			File file = Cache.getInstance(mContext).getFileFromCache(article.getFlipImageURL());
			
			
			
			   // The cached copy is preferred over the URL. Both branches show R.drawable.fallback
			   // on error and turn the title white.
			   if( file != null && file.exists() )
			   {
			   								 
			    		 imageLab
			   			.load(file)
			   			.error(R.drawable.fallback)
			   			.into(imgView);
			    		
			    		
			    		
			    		titleView.setTextColor(Color.WHITE);
			    		
			   }
			   else
			   {
				   
				    imageLab
			  			.load(article.getFlipImageURL())
			  			.error(R.drawable.fallback)
			  			.into(imgView);
				   
				   
				    titleView.setTextColor(Color.WHITE);
			   								
			   }
				
		}
		

		((LoopViewPager) container).addView(rootView);
		return rootView;
	}
	
	
	
	private void loadArticle(Context context, int position, Ressort ressort)
	{

		// With no adapter context, only the position is stored in
		// CustomApplication.loadArticleWithPosition. Otherwise ArticlePagerActivity gets the
		// Ressort, the index and that article's plain ressort title.
		if (mContext == null)
		{
			CustomApplication.loadArticleWithPosition.set(position);
		}
		else
		{

			Intent intent = new Intent(context, ArticlePagerActivity.class);

			intent.putExtra("EXTRA_RESSORT", ressort);
			intent.putExtra("EXTRA_POSITION", position);
			intent.putExtra("EXTRA_ACTIONBAR_TITLE", ressort.getArticles().get(position).getPlainRessortTitle());

			// The flag lets startActivity run from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
		}

	}

	@Override
	public int getCount()
	{
		// This is the real article count; larger pager positions are folded back by the modulo in
		// instantiateItem.
		return mTopTeaser == null ? 0 : mTopTeaser.getArticles().size();
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		Log.d(TAG, "top teasers updated");
	}

	@Override
	public boolean isViewFromObject(View view, Object obj)
	{
		// Each page is keyed by its own root view, which instantiateItem returns.
		return view == obj;
	}

}
