/*
 * Declares the app-start notification that an implementation sends, plus the hook for a listener
 * on it.
 */
package com.fenvinor.android.sdk.appimp;

/**
 * Notifies the ad server that the app was started (app impression).
 */
public interface ADVSAppImpLoader {
    public void notifyAppImp();
    public void setOnAppImpLoadListener(ADVSAppImpLoadListener listener);
}
