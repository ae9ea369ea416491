/*
 * Binds MediaItem objects to rows of the article list layout: an image loaded through ImageLab, a
 * title, an optional plus marker, and a photo or video badge. Rows are recycled with a ViewHolder
 * kept in the view tag. For that reason every visibility is set explicitly on each bind, so a
 * reused row does not keep the state of an earlier item.
 */
package com.branetra.news.modules.article.media.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.MediaItem;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.plus.PlusContent;

import java.util.ArrayList;

public class MediaItemAdapter extends ArrayAdapter<MediaItem> {

    public MediaItemAdapter(ArrayList<MediaItem> items, Context context) {
        // Resource id 0 is passed because getView inflates its own layout. ArrayAdapter keeps the
        // given list itself, so changes to that list show after notifyDataSetChanged.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.article_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.contentImage = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.subTitle = (TextView) convertView.findViewById(R.id.itemTitle);
            viewHolder.title = (TextView) convertView.findViewById(R.id.itemText);
            viewHolder.advertisementIcon = (ImageView) convertView.findViewById(R.id.advertise);
            viewHolder.videoIcon = (ImageView) convertView.findViewById(R.id.imageVideo);
            viewHolder.photoIcon = (ImageView) convertView.findViewById(R.id.imagePhoto);
            viewHolder.picContainer = convertView.findViewById(R.id.picContainer);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final MediaItem mediaItem = getItem(position);

        //Image
        String imageUrl = mediaItem.getImageUrl();
        // The image is requested on every bind, recycled rows included, so the view never keeps
        // the previous item's picture.
        ImageLab.getInstance(getContext()).load(imageUrl).centerCrop().into(viewHolder.contentImage);

        //Subtitles
        if (PlusContent.isPlus(mediaItem)) {
            viewHolder.subTitle.setVisibility(View.VISIBLE);
            // The subtitle holds only the small plus icon, prepended to an empty text. The
            // SPANNABLE buffer keeps the icon span.
            viewHolder.subTitle.setText(PlusContent.prepend(PlusContent.Icon.NORMAL_SMALL, ""), TextView.BufferType.SPANNABLE);
        } else {
            viewHolder.subTitle.setVisibility(View.GONE);
        }

        //Title
        viewHolder.title.setText(mediaItem.getTitle());

        //Advertisement
        viewHolder.advertisementIcon.setVisibility(View.GONE);

        // TYPE
        viewHolder.picContainer.setVisibility(View.VISIBLE);
        // A gallery shows the photo icon; any other type shows the video icon. INVISIBLE keeps the
        // layout space for the hidden icon.
        if (mediaItem.isTypeOf(MediaItem.GALLERY)) {
            viewHolder.photoIcon.setVisibility(View.VISIBLE);
            viewHolder.videoIcon.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.videoIcon.setVisibility(View.VISIBLE);
            viewHolder.photoIcon.setVisibility(View.INVISIBLE);
        }

        // The tag is set on every bind. For a newly inflated row it stores the holder that the
        // recycling branch reads back.
        convertView.setTag(viewHolder);
        return convertView;
    }

    private class ViewHolder {
        ImageView contentImage, videoIcon, advertisementIcon, photoIcon;
        TextView title, subTitle;
        View picContainer;
    }
}
