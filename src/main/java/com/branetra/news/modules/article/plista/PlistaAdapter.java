/*
 * Binds each PlistaRecommendation of a list to a row inflated from article_list_item, drawing
 * articles and advertisements differently in the same layout. getView reuses recycled rows through
 * a ViewHolder kept in the row's tag. Any row can be recycled from the other kind, so every call
 * sets the image, background, icon and title state afresh rather than relying on the layout's
 * defaults.
 */
package com.branetra.news.modules.article.plista;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.PlistaRecommendation;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.text.Filter;

import java.util.List;

public class PlistaAdapter extends ArrayAdapter<PlistaRecommendation> {

    /**
     * Owning fragment, used for its Activity when loading images and for its Resources when
     * picking row backgrounds.
     */
    private PlistaFragment mFragment;
    private final LayoutInflater mInflater;

    public PlistaAdapter(PlistaFragment fragment,
                         List<PlistaRecommendation> recommendations) {
        // Resource id 0 is passed because getView inflates its own layout; ArrayAdapter only uses
        // that id in its default views.
        super(fragment.getActivity(), 0, recommendations);
        mInflater = (LayoutInflater) fragment.getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle: one is inflated without attaching
        // it to parent (the ListView adds it), and its child views are cached in a ViewHolder so
        // later recycles skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.article_list_item, parent, false);

            holder = new ViewHolder();
            holder.imageView = (ImageView)
                    convertView.findViewById(R.id.imageView);
            holder.recommendationTitle = (TextView)
                    convertView.findViewById(R.id.itemTitle);
            holder.recommendationText = (TextView)
                    convertView.findViewById(R.id.itemText);
            holder.advertisementIcon = (ImageView)
                    convertView.findViewById(R.id.advertise);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PlistaRecommendation recommendation = getItem(position);

        String imageUrl = recommendation.getImage();
        // With no image URL a recycled view drops the image (and any load) it had before.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLab.getInstance(mFragment.getActivity())
                    .load(imageUrl)
                    .centerCrop()
                    .into(holder.imageView);
        } else {
            ImageLab.getInstance(mFragment.getActivity()).cancelRequest(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }

        // Articles set title visibility back to VISIBLE and hide the advertise icon because a
        // recycled row may have been an advertisement.
        if (recommendation.isArticle()) {
            holder.advertisementIcon.setVisibility(View.GONE);
            convertView.setBackgroundColor(
                    mFragment.getResources().getColor(
                            android.R.color.white));
            holder.recommendationTitle.setVisibility(View.VISIBLE);
            holder.recommendationTitle.setText(
                    Filter.filterString(recommendation.getTitle()));
            holder.recommendationText.setText(
                    Filter.filterString(recommendation.getText()));
        } else {
            // Advertisements hide the title entirely and show only the text, on the
            // advertisementBackground colour with the advertise icon visible; the hidden title
            // keeps whatever text it had before.
            holder.advertisementIcon.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(
                    mFragment.getResources().getColor(
                            R.color.advertisementBackground));
            holder.recommendationTitle.setVisibility(View.GONE);
            holder.recommendationText.setText(
                    Filter.filterString(recommendation.getText()));
        }

        return convertView;
    }

    /**
     * Child views of one row, found once at inflation and stored on the row through setTag.
     */
    private class ViewHolder {
        ImageView imageView;
        TextView recommendationTitle;
        TextView recommendationText;
        ImageView advertisementIcon;
    }
}
