package com.fenvinor.android.sdk.icon;

/**
 * ADVSIconAdView loader for icon ad
 */
public interface ADVSIconAdLoader {

    /**
     * Add ADVSIconAdView instance to ADVSIconAdLoader etc. The added view instance will be displayed after loading ad.
     *
     * @param adView ADVSIconAdView instance
     */
    void addIconView(IconAdView adView);
    /**
     * Execute loading ad to each ADVSIconAdView object. The first time it runs it load an advertisement for AutoReload
     */
    void loadAd();
    /**
     * Resume auto-reload icon advertisement
     */
    void startAutoRefreshing();
    /**
     * Stop auto-reload icon advertisement
     */
    void stopAutoRefreshing();
    /**
     * Change automatic reloading interval of advertisement icon
     * @param interval auto-reload interval
     */
    void setRefreshInterval(float interval);
    /**
     * Set ADVSIconAdLoadListener
     * @param listener ADVSIconAdLoadListener
     */
    void setOnIconAdLoadListener(ADVSIconAdLoadListener listener);
}
