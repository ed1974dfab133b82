/*
 * Listens for package-install broadcasts and, when the installed package matches a stored app
 * click, hands that record to AppInstallationMonitor to remove it and send the conversion.
 */
package com.fenvinor.android.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

public class AppInstallationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		CustomLogger.d("onReceive");
		String action = intent.getAction();
		if (!action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			CustomLogger.d("Not receive Intent.ACTION_PACKAGE_ADDED");
			return;
		}

		// The data URI has the form package:com.example.app, so its scheme-specific part is the
		// bare package name.
		String installedAppPackageName = intent.getData().getEncodedSchemeSpecificPart();
		ADVSClickURLInfoModel adVsClickUrlInfoModel =
				AppInstallationMonitor.getInstance().monitorAppClickInfo(installedAppPackageName);

		if (adVsClickUrlInfoModel == null) {
			CustomLogger.d("Not match saved one w/ installed one =" + installedAppPackageName);
			return;
		}

		// Catches exceptions so that a failure here does not escape onReceive.
		try {
			AppInstallationMonitor.getInstance().removeAndSendMonitorAppClickInfo(context,adVsClickUrlInfoModel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
