package com.branetra.news.modules.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.Image;
import com.branetra.news.utils.image.ImageLab;

import de.greenrobot.event.EventBus;

public class FullscreenGalleryItemFragment extends Fragment {

    private static final String ARG_IMAGE = "ARG_IMAGE";
    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_COUNT = "ARG_COUNT";

    private Image mImage;
    private ImageView mImageView;
    private int mPosition;
    private int mCount;
    private ImageCallback mImageCallback;
    private View mTextTop;
    private View mTextBottom;

    /**
     * position is the 1-based position shown to the user and count the total image count.
     */
    public static Fragment newInstance(Image image, int position, int count) {
        Fragment fragment = new FullscreenGalleryItemFragment();

        // Create a new Bundle object
        Bundle args = new Bundle();

        // Here we add the argument to the args bundle.
        args.putParcelable(ARG_IMAGE, image);
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_COUNT, count);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ImageCallback, or this cast throws ClassCastException.
        mImageCallback = (ImageCallback) activity;

    }

    @Override
    public void onDetach() {
        mImageCallback = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are read only on first creation. After recreation the values saved in
        // onSaveInstanceState are used instead.
        if (savedInstanceState == null) {
            mImage = getArguments().getParcelable(ARG_IMAGE);
            mPosition = getArguments().getInt(ARG_POSITION);
            mCount = getArguments().getInt(ARG_COUNT);
        } else {
            mImage = savedInstanceState.getParcelable(ARG_IMAGE);
            mPosition = savedInstanceState.getInt(ARG_POSITION);
            mCount = savedInstanceState.getInt(ARG_COUNT);
        }

        //Register to the EventBus for text visibility changes
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ARG_IMAGE, mImage);
        outState.putInt(ARG_POSITION, mPosition);
        outState.putInt(ARG_COUNT, mCount);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_image_view_pager_item, viewGroup, false);

        mTextTop = view.findViewById(R.id.textTop);
        mTextBottom = view.findViewById(R.id.textBottom);

        final TextView txtvImagePosition = (TextView) view.findViewById(R.id.imagePosition);
        final TextView txtvImageCount = (TextView) view.findViewById(R.id.imageCount);
        final TextView txtvImageCaption = (TextView) view.findViewById(R.id.caption);
        final TextView txtvImageCopyright = (TextView) view.findViewById(R.id.copyright);

        mImageView = (ImageView) view.findViewById(R.id.galleryImage);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is posted before the flag is toggled. So if the text was visible,
                // every page receives false, and the flag then becomes false, which any page
                // created later also reads.
                boolean visibility = mImageCallback.isTextVisibleGlobal();
                EventBus.getDefault().post(new OnTextVisibilityChangedEvent(!visibility));
                mImageCallback.toggleTextVisibleGlobal();
            }
        });

        // mPosition is already 1-based, as passed by the pager adapter.
        txtvImagePosition.setText(Integer.toString(mPosition));
        txtvImageCount.setText(Integer.toString(mCount));
        txtvImageCaption.setText(Html.fromHtml(mImage.getCaption()));
        txtvImageCopyright.setText("Quelle: " + mImage.getCopyright());

        // The large image URL is preferred, with the alias source used when it is null or empty.
        String imageUrl = TextUtils.isEmpty(mImage.getLargeImageUrl()) ?
                mImage.getAliasSource() : mImage.getLargeImageUrl();
        ImageLab.getInstance(getActivity()).load(imageUrl).into(mImageView);

        // Only hides, because the layout shows the text by default. This keeps a newly created
        // page in line with the shared flag.
        if (!mImageCallback.isTextVisibleGlobal()) {
            mTextTop.setVisibility(View.INVISIBLE);
            mTextBottom.setVisibility(View.INVISIBLE);
        }

        if (TextUtils.isEmpty(mImage.getCopyright())) {
            txtvImageCopyright.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    //Event handler for the EventBus. Posted when an item view is clicked.
    public void onEvent(final OnTextVisibilityChangedEvent pEvent) {
        // EventBus delivers to every registered page, including ones whose activity is gone or
        // that are detached. This guard skips those.
        if (getActivity() != null && !isDetached()) {
            if (pEvent.isVisible()) {
                mTextBottom.setVisibility(View.VISIBLE);
                mTextTop.setVisibility(View.VISIBLE);
            } else {
                mTextBottom.setVisibility(View.INVISIBLE);
                mTextTop.setVisibility(View.INVISIBLE);
            }
        }
    }

    public interface ImageCallback {
        boolean isTextVisibleGlobal();

        void toggleTextVisibleGlobal();
    }

    @Override
    public void onDestroy() {
        //Unregister from EventBus
        EventBus.getDefault().unregister(this);
        // The unregister matches the register in onCreate, so the bus holds no reference to a
        // destroyed fragment.
        super.onDestroy();
    }

}
