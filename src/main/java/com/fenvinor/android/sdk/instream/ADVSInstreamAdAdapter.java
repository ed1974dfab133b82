/*
 * T is the wrapped adapter's type; InstreamAdAdapterImpl fills content rows from it and ad rows
 * from a placer.
 */
package com.fenvinor.android.sdk.instream;

import android.widget.ListAdapter;

/**
 * A ListAdapter that shows the original adapter's rows with in-stream ads inserted at their
 * positions.
 */
public interface ADVSInstreamAdAdapter<T extends ListAdapter> extends ListAdapter {

    /**
     * Loads ads; the list shows them once they arrive.
     */
    public void loadAd();

    public void setAdListener(ADVSInstreamAdPlacerListener listener);
}
