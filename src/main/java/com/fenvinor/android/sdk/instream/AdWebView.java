/*
 * A WebView that sizes itself in dp and shows an optional progress bar while its HTML loads.
 */
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * The WebView of an HTML in-stream ad.
 */
public class AdWebView extends WebView {

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sizes the view to the ad's width and height, given in dp.
     */
    public void setSize(int width, int height) {
        // Example: 300 by 100 dp at density 2.0 gives 600 by 200 px, and fractions are dropped.
        // The view must already have layout params, because getLayoutParams is used as it is.
        float density = getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = (int) (width * density);
        params.height = (int) (height * density);
        setLayoutParams(params);
    }

    /**
     * Loads the HTML, showing the progress bar (if any) until the page has loaded.
     */
    public void loadData(String data, String mimeType, String encoding, final ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(VISIBLE);
        }
        // Each call replaces any earlier WebViewClient, so the bar given in the latest call is the
        // one that gets hidden.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    progressBar.setVisibility(GONE);
                }
            }
        });
        loadData(data, mimeType, encoding);
    }
}
