/*
 * Callbacks reporting whether an app impression notification succeeded or failed.
 */
package com.fenvinor.android.sdk.appimp;

public interface ADVSAppImpLoadListener {
    public void appImpLoaderDidFinishNotifyingApp();
    public void appImpLoaderDidFailToNotifyingAppError(String error);
}
