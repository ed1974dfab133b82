/*
 * Presents the host's list with ads mixed in. Every position is first asked of the adjuster, which
 * says whether it holds an ad and, if not, which original position it maps to. The placer builds
 * ad rows and the original adapter builds content rows. Changes in the original adapter update the
 * adjuster's size before the list is told, and ads arriving from the placer trigger a refresh, so
 * counts and positions stay in step.
 */
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;

import java.util.List;

/**
 * Wraps the original adapter: content rows come from it, ad rows from the placer, at the
 * positions the adjuster keeps.
 */
public class InstreamAdAdapterImpl<T extends ListAdapter> extends BaseAdapter implements ADVSInstreamAdAdapter<T> {

    private final T originalAdapter;
    /**
     * Shared with the placer, which gets this same instance in the constructor.
     */
    private final InstreamAdPositionAdjusterImpl adjuster = new InstreamAdPositionAdjusterImpl();
    private final InstreamAdPlacerImpl placer;
    private ADVSInstreamAdPlacerListener adListener;

    public InstreamAdAdapterImpl(Context context, T originalAdapter, String adSpotId,
            int adCount, List<Integer> positions) {
        this.originalAdapter = originalAdapter;
        // insertAds keeps only the ads that fall within the current size.
        adjuster.setCurrentAdapterSize(originalAdapter.getCount());
        placer = new InstreamAdPlacerImpl(context, adjuster, adSpotId, adCount, positions);
        // internalAdListener is a field initializer, which runs before this constructor body
        // although it is written below, so it is not null here.
        placer.setAdListener(internalAdListener);
        originalAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The size is updated before the notification, because the ListView reads getCount
                // again as soon as it is told.
                adjuster.setCurrentAdapterSize(originalAdapter.getCount());
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public void loadAd() {
        placer.loadAd();
    }

    @Override
    public void setAdListener(ADVSInstreamAdPlacerListener listener) {
        // The field is read at each callback, so a listener set after loadAd still gets the
        // results.
        adListener = listener;
    }

    @Override
    public int getCount() {
        return adjuster.getAdjustedCount(originalAdapter.getCount());
    }

    @Override
    public Object getItem(int position) {
        if (adjuster.isAd(position)) {
            return adjuster.getAdData(position);
        }
        return originalAdapter.getItem(adjuster.getOriginalPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (adjuster.isAd(position)) {
            return -1;
        }
        return originalAdapter.getItemId(adjuster.getOriginalPosition(position));
    }

    /**
     * The original adapter's types, then one per visual format, so a recycled ad row always has
     * its format's layout.
     */
    @Override
    public int getViewTypeCount() {
        return originalAdapter.getViewTypeCount() + InstreamInfoModelImpl.VISUAL_FORMAT_LAYOUTS.length;
    }

    @Override
    public int getItemViewType(int position) {
        if (adjuster.isAd(position)) {
            InstreamInfoModelImpl ad = (InstreamInfoModelImpl) adjuster.getAdData(position);
            // Example: an original adapter with 2 view types and an ad of visual format 3 give
            // type 5, within the 9 types that getViewTypeCount reports. Ad data must be an
            // InstreamInfoModelImpl, as this cast requires.
            return originalAdapter.getViewTypeCount() + ad.visual_format;
        }
        return originalAdapter.getItemViewType(adjuster.getOriginalPosition(position));
    }

    @Override
    public boolean isEnabled(int position) {
        // Ad rows are always enabled; the original adapter decides only for its own rows, asked at
        // the mapped position.
        return adjuster.isAd(position) || originalAdapter.isEnabled(adjuster.getOriginalPosition(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        // false makes the ListView ask isEnabled row by row.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (adjuster.isAd(position)) {
            // The ListView hands back only a convertView of the same view type, so an ad row
            // receives only a view of its own format.
            return placer.placeAd((ADVSInstreamInfoModel) adjuster.getAdData(position), convertView, parent);
        }
        return originalAdapter.getView(adjuster.getOriginalPosition(position), convertView, parent);
    }

    // Passes the placer's callbacks on to the host's listener, and shows the ads once they arrive.
    private final ADVSInstreamAdPlacerListener internalAdListener = new ADVSInstreamAdPlacerListener() {
        @Override
        public void onAdsLoaded(List<? extends ADVSInstreamInfoModel> items) {
            // Refreshed before the host hears, so the list already counts the new ad rows when
            // onAdsLoaded reaches it.
            notifyDataSetChanged();
            if (adListener != null) adListener.onAdsLoaded(items);
        }

        @Override
        public void onAdsLoadedFail(String errorMessage) {
            if (adListener != null) adListener.onAdsLoadedFail(errorMessage);
        }

        @Override
        public void onAdClicked(String redirectURL) {
            if (adListener != null) adListener.onAdClicked(redirectURL);
        }

        @Override
        public void onAdImageLoadedFail(String imageUrl, String errorMessage) {
            if (adListener != null) adListener.onAdImageLoadedFail(imageUrl, errorMessage);
        }

        @Override
        public void onAdMainImageLoaded(String imageUrl) {
            if (adListener != null) adListener.onAdMainImageLoaded(imageUrl);
        }

        @Override
        public void onAdIconImageLoaded(String imageUrl) {
            if (adListener != null) adListener.onAdIconImageLoaded(imageUrl);
        }
    };
}
