/*
 * Keeps an in-memory set of app-type click records so that a later package install can be matched
 * to the click that led to it. For app clicks, addMonitorAppClickInfo stores the record with a
 * fresh click time, sends the click request in the background and opens the redirect URL; other
 * types only open a built click URL and are not stored. When an install is reported,
 * monitorAppClickInfo finds the record by package name, and removeAndSendMonitorAppClickInfo
 * prunes the set and sends the conversion. All state lives in one shared instance.
 */
package com.fenvinor.android.sdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenvinor.android.sdk.constants.ResponseParameterConstants;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.util.HashSet;
import java.util.Set;

public class AppInstallationMonitor {
	
	/**
	 * Created eagerly when the class loads, so the set below outlives any single Context passed
	 * in.
	 */
	private static final AppInstallationMonitor instance = new AppInstallationMonitor();

	/**
	 * Holds app-type clicks only; entries leave only when removeAndSendMonitorAppClickInfo
	 * rebuilds the set.
	 */
	private Set<ADVSClickURLInfoModel> monitorAppClickInfos = new HashSet<ADVSClickURLInfoModel>();
	
	private AppInstallationMonitor() {
	}

	public static AppInstallationMonitor getInstance() {
		return instance;
	}
	
	/**
	 * Returns false only for a null model and true otherwise, even when no activity can handle the
	 * URL.
	 */
	public boolean addMonitorAppClickInfo(Context context, ADVSClickURLInfoModel adVsClickUrlInfoModel) {
		if (adVsClickUrlInfoModel == null) {
			return false;
		}

		String url;
		String convType = adVsClickUrlInfoModel.conv_type();
		if (convType.equals(ResponseParameterConstants.CONV_TYPE_APP)) {
			// AppInstallationMonitorが監視してConvを飛ばすAppClickの処理
			adVsClickUrlInfoModel.setClickTime(System.currentTimeMillis());	//click time をセットしておく
			// HashSet.add keeps an existing equal element, so that element is removed first and
			// this instance, with its new click time, is stored.
			monitorAppClickInfos.remove(adVsClickUrlInfoModel);
			monitorAppClickInfos.add(adVsClickUrlInfoModel);
			CustomLogger.d("Save clicked app package name =" + adVsClickUrlInfoModel.url_scheme());
			new ClickTask(context).execute(adVsClickUrlInfoModel);
			url = adVsClickUrlInfoModel.redirect_url();
			
		} else {
			// AppInstallationMonitorが監視しないWeb, その他のtypeの場合の処理
			// App Installation Monitorが監視しなくてもClickは飛ばす
			url = UrlBuilder.clickUrl(context, adVsClickUrlInfoModel);
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	public void removeAndSendMonitorAppClickInfo(Context context, ADVSClickURLInfoModel adVsClickUrlInfoModel) {
		if(adVsClickUrlInfoModel == null) {
			return;
		}
		Set<ADVSClickURLInfoModel> removeDone = new HashSet<ADVSClickURLInfoModel>();
		
		// 同じ redirect_url のもの、期間(30日)を過ぎたもの以外を保存させる.
		for(ADVSClickURLInfoModel model : monitorAppClickInfos) {
			if(!model.redirect_url().equals(adVsClickUrlInfoModel.redirect_url())) {
				long elapsedTime = System.currentTimeMillis() - model.click_time();
				// 30 days is 2,592,000,000 ms, which is beyond int range, hence the long literal;
				// a record clicked 31 days ago (2,678,400,000 ms) is dropped.
				if(elapsedTime <= 30L * 24 * 60 * 60 * 1000) {
					removeDone.add(model);
				}
			}
		}
		
		// Swaps in the new set instead of editing the old one; the conversion is sent even if the
		// given model was never stored.
		monitorAppClickInfos = removeDone;
		new ConvTask(context).execute(adVsClickUrlInfoModel);
	}
	
	/**
	 * Linear scan that compares each stored url_scheme with the package name; it returns the first
	 * match in HashSet iteration order, or null.
	 */
	public ADVSClickURLInfoModel monitorAppClickInfo(String installedAppPackageName) {
		for (ADVSClickURLInfoModel adVsClickUrlInfoModel : monitorAppClickInfos) {
			CustomLogger.d("Check whether conversion exists or not:installed app package name=" + installedAppPackageName + ":saved app package name=" + adVsClickUrlInfoModel.url_scheme());
			if (adVsClickUrlInfoModel.url_scheme().equals(installedAppPackageName)) {
				return adVsClickUrlInfoModel;
			}
		}
		return null;
	}
	
	private class ClickTask extends BaseAsyncTask<ADVSClickURLInfoModel, Void, Void> {

		private Context context;

		public ClickTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(ADVSClickURLInfoModel... params) {
			try {
				new HttpRequest().clickRequest(context,params[0]);
			} catch (HttpRequestException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private class ConvTask extends BaseAsyncTask<ADVSClickURLInfoModel, Void, Void> {

		private Context context;

		public ConvTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(ADVSClickURLInfoModel... params) {
			try {
				new HttpRequest().convRequest(context, params[0]);
			} catch (HttpRequestException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

}
