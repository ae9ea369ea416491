/*
 * Binds each search-result Article to a reusable list row. getView either inflates the row layout
 * and caches its three child views in a ViewHolder stored as the row's tag, or takes that holder
 * from a recycled row. It then fills the title, subtitle, image and background from the article at
 * the given position.
 */
package com.branetra.news.modules.search;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.plus.PlusContent;
import com.branetra.news.utils.text.Filter;

import java.util.List;

public class SearchAdapter extends ArrayAdapter {
    Fragment mFragment;
    List<Article> mResults;

    /**
     * The same list goes to ArrayAdapter for the row count and is kept in mResults for lookup, so
     * both see the same articles. Layout id 0 is passed because getView inflates its own rows.
     */
    public SearchAdapter(Fragment fragment, List<Article> results) {
        super(fragment.getActivity(), 0, results);
        this.mResults = results;
        this.mFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Article result = mResults.get(position);
        ViewHolder holder;
        // A null convertView means no recycled row exists, so only then are the findViewById
        // lookups paid; later binds read the cached holder from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.article_list_item, parent, false);
            holder = new ViewHolder();
            holder.articleImage = (ImageView) convertView
                    .findViewById(R.id.imageView);
            holder.title = (TextView) convertView
                    .findViewById(R.id.itemText);
            holder.subTitle = (TextView) convertView
                    .findViewById(R.id.itemTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(Filter
                .filterString(result.getTitle()));
        holder.subTitle.setVisibility(View.VISIBLE);
        CharSequence subTitle = Filter
                .filterString(result.getSubTitle());
        // Articles that PlusContent marks as plus get an icon prepended to the subtitle, which is
        // why the text is set with BufferType.SPANNABLE.
        if (PlusContent.isPlus(result)) {
            subTitle = PlusContent.prepend(PlusContent.Icon.NORMAL_SMALL, subTitle);
        }
        holder.subTitle.setText(subTitle, TextView.BufferType.SPANNABLE);
        String imageUrl = result.getImageURL();
        // Without a URL the fallback drawable is set explicitly, so a recycled row does not keep
        // the previous article's picture.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLab.getInstance(getContext()).load(imageUrl)
                    .into(holder.articleImage);
        } else
            holder.articleImage
                    .setImageResource(R.drawable.fallback_picture);
        convertView.setBackgroundColor(getContext().getResources().getColor(
                android.R.color.white));
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        ImageView articleImage;
    }
}
