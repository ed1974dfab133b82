/*
 * Inflates in-stream ad layouts and fills them from ad data, loading the main and icon images
 * asynchronously. createView attaches an AdViewHolder as the view's tag, and bindAdData reads that
 * tag back, so only views made by createView can be bound. Binding sets text and web content
 * through the holder. It then starts one ImageLoader per image and forwards each outcome to the
 * listener set by setAdListener, hiding the matching progress bar.
 */
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;

public class InstreamAdViewBinderImpl implements ADVSInstreamAdViewBinder {

    private final Context context;
    /**
     * May stay null; every callback checks it before use.
     */
    private ADVSInstreamAdPlacerListener internalAdListener;

    public InstreamAdViewBinderImpl(Context context) {
        this.context = context;
    }

    public View createView(ViewGroup parent, int layoutId) {

        // With attachToRoot false the inflated view is returned without being added to parent,
        // which is left to the caller.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);

        AdViewHolder holder = new AdViewHolder(view);

        view.setTag(holder);

        return view;
    }

    /**
     * Caches the child views, looked up once per inflated layout; any of them is null when the
     * layout lacks that id, which is why setData checks each one.
     */
    static class AdViewHolder {

        private final TextView advertiserName;
        public final ImageView advertiserLogo;
        public final ProgressBar advertiserLogoIndicator;

        private final TextView adText;
        public final ImageView adImage;
        public final ProgressBar adIndicator;

        private final AdWebView adWebView;

        void setData(InstreamInfoModelImpl data) {

            if (advertiserName != null) {
                advertiserName.setText(data.title());
            }

            if (adText != null) {
                adText.setText(data.content());
            }

            if(adWebView != null) {

                // Width and height are truncated to int, e.g. 320.7 becomes 320.
                adWebView.setSize((int) data.width(), (int) data.height());
                // adIndicator is passed here and is also the progress bar that loadAdImage uses
                // for the main image.
                adWebView.loadData(data.html(), "text/html; charset=utf-8", "UTF-8", adIndicator);
                adWebView.invalidate();
            }
        }

        AdViewHolder(View rootView) {

            advertiserName = (TextView) rootView.findViewById(R.id.appdavis_instream_advertiser_name);
            advertiserLogo = (ImageView) rootView.findViewById(R.id.appdavis_instream_advertiser_icon);
            advertiserLogoIndicator = (ProgressBar) rootView.findViewById(R.id.appdavis_instream_advertiser_icon_indicator);

            adText = (TextView) rootView.findViewById(R.id.appdavis_instream_ad_text);
            adImage = (ImageView) rootView.findViewById(R.id.appdavis_instream_ad_image);
            adIndicator = (ProgressBar) rootView.findViewById(R.id.appdavis_instream_ad_indicator);

            adWebView = (AdWebView)rootView.findViewById(R.id.appdavis_instream_ad_webview);
        }
    }

    @Override
    public void bindAdData(final View view, final ADVSInstreamInfoModel adData) {

        // The casts assume adData is an InstreamInfoModelImpl and view came from createView;
        // otherwise a ClassCastException is thrown, or a NullPointerException when the tag is
        // absent.
        final InstreamInfoModelImpl instreamInfoModel = (InstreamInfoModelImpl) adData;

        final AdViewHolder holder = (AdViewHolder) view.getTag();

        holder.setData(instreamInfoModel);

        loadAdImage(instreamInfoModel, holder.adImage, holder.adIndicator);
        loadAdIconImage(instreamInfoModel, holder.advertiserLogo, holder.advertiserLogoIndicator);
    }

    protected void loadAdImage(ADVSInstreamInfoModel adData, ImageView imageView, final ProgressBar progress) {

        String creativeUrl = adData.creative_url();

        // TextUtils.isEmpty is true for null and "", so an ad without a creative URL leaves the
        // image and its progress bar untouched.
        if(TextUtils.isEmpty(creativeUrl)) return;

        if(progress != null) progress.setVisibility(View.VISIBLE);

        // A new loader per call, each with its own listener bound to this image's progress bar.
        ImageLoader loader = new ImageLoader();

        loader.setListener(new ADVSInstreamAdImageLoaderListener() {

            @Override
            public void onAdImageLoadedFail(String url, String errorMessage) {

                if(internalAdListener != null) internalAdListener.onAdImageLoadedFail(url, errorMessage);

                if(progress!=null) progress.setVisibility(View.GONE);
            }

            @Override
            public void onAdImageLoaded(String url) {

                // Success is reported as a main-image load, while failures from both image paths
                // share onAdImageLoadedFail.
                if(internalAdListener != null) internalAdListener.onAdMainImageLoaded(url);

                if(progress != null) progress.setVisibility(View.GONE);
            }
        });

        loader.load(imageView, creativeUrl);
    }

    protected void loadAdIconImage(ADVSInstreamInfoModel adData, ImageView imageView, final ProgressBar progress) {

        String iconCreativeUrl = adData.icon_creative_url();

        // Same flow as loadAdImage, but for the advertiser icon, reported through
        // onAdIconImageLoaded on success.
        if(TextUtils.isEmpty(iconCreativeUrl)) return;

        if(progress != null) progress.setVisibility(View.VISIBLE);

        ImageLoader loader = new ImageLoader();

        loader.setListener(new ADVSInstreamAdImageLoaderListener() {

            @Override
            public void onAdImageLoadedFail(String url, String errorMessage) {

                if(internalAdListener != null) internalAdListener.onAdImageLoadedFail(url, errorMessage);

                if(progress != null) progress.setVisibility(View.GONE);
            }

            @Override
            public void onAdImageLoaded(String url) {

                if(internalAdListener != null) internalAdListener.onAdIconImageLoaded(url);

                if(progress!=null) progress.setVisibility(View.GONE);
            }
        });

        loader.load(imageView, iconCreativeUrl);
    }

    public void setAdListener(ADVSInstreamAdPlacerListener listener) {
        // Null is accepted and turns off forwarding of image-load events.
        internalAdListener = listener;
    }
}
