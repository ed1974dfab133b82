/*
 * Loads in-stream ads on a background task and binds them into views supplied by a list. loadAd
 * replaces any running task with a new one. That task waits for SDK initialization, requests ads
 * using the spot id, count, positions and sequence, and parses the JSON. It then passes the items
 * to the position adjuster and reports success or failure to the listener. placeAd creates or
 * reuses a view and records the ad it shows in a weak map. It binds the data, wires the click and
 * touch handlers, and starts an ImpTask for ads not yet in ImpTaskInfoCache. The click listener
 * reads the same map.
 */
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.http.ImpTask;
import com.fenvinor.android.sdk.http.ImpTaskInfoCache;
import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;
import com.fenvinor.android.sdk.util.AppInstallationMonitor;
import com.fenvinor.android.sdk.util.BaseAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;

public class InstreamAdPlacerImpl implements ADVSInstreamAdPlacer {

	private final Context context;
	private final InstreamAdPositionAdjusterImpl adjuster;
	private InstreamAdViewBinderImpl adViewBinder;
	private ADVSInstreamAdPlacerListener internalAdListener;

	private String adSpotId;
	private int adCount;
	private int sequence;
	private List<Integer> positions;

	/**
	 * Maps each view to the ad object it currently shows. placeAd compares against this entry to
	 * skip rebinding, and the click listener looks it up. Weak keys let entries for views that are
	 * no longer referenced drop out.
	 */
	private final WeakHashMap<View, ADVSInstreamInfoModel> adDataWeakMap = new WeakHashMap<View, ADVSInstreamInfoModel>();
	/**
	 * The sequence wraps back to 0 after 999, because (999 + 1) % 1000 = 0.
	 */
	private final int maxSequence = 1000;
	private InstreamAdTask instreamAdTask;

	public InstreamAdPlacerImpl(Context context,
			InstreamAdPositionAdjusterImpl positionAdjuster, String adSpotId,
			int adCount, List<Integer> positions) {
		this.context = context;
		this.adSpotId = adSpotId;
		this.adCount = adCount;
		this.positions = positions;
		// A null adjuster is replaced by a default instance, so onPostExecute can call insertAds
		// without a null check.
		this.adjuster = (positionAdjuster != null ? positionAdjuster
				: new InstreamAdPositionAdjusterImpl());

		adViewBinder = new InstreamAdViewBinderImpl(context);
		sequence = 0;
	}

	@Override
	public void registerAdViewBinder(ADVSInstreamAdViewBinder adViewBinder) {
		// The cast means any binder that is not an InstreamAdViewBinderImpl throws
		// ClassCastException. The current listener is re-applied, so setAdListener and
		// registerAdViewBinder can be called in either order.
		this.adViewBinder = (InstreamAdViewBinderImpl) adViewBinder;
		this.adViewBinder.setAdListener(internalAdListener);
	}

	@Override
	public void setAdListener(ADVSInstreamAdPlacerListener listener) {
		this.internalAdListener = listener;
		this.adViewBinder.setAdListener(internalAdListener);
	}

	@Override
	public void loadAd() {
		// Only one task is referenced at a time. The old one is cancelled without interruption,
		// and its wait loop notices this through isCancelled.
		if (instreamAdTask != null) {
			instreamAdTask.cancel(false);
			instreamAdTask = null;
		}
		instreamAdTask = new InstreamAdTask();
		instreamAdTask.execute();
	}

	@Override
	public View placeAd(ADVSInstreamInfoModel adDataImpl, View convertView,
			ViewGroup parent) {

		View view = convertView;
		InstreamInfoModelImpl infoModel = (InstreamInfoModelImpl) adDataImpl;

		// With no view to recycle, a new one is built for the ad's visual format.
		if (view == null) {
			view = adViewBinder.createView(parent, infoModel.visualFormat());
		}

		ADVSInstreamInfoModel oldAdData = adDataWeakMap.get(view);

		// This is a reference comparison. A view already showing this exact ad object is returned
		// as is, with no rebinding and no new ImpTask.
		if (oldAdData != adDataImpl) {
			adDataWeakMap.put(view, adDataImpl);
			adViewBinder.bindAdData(view, infoModel);
			view.setOnClickListener(clickListener);
			// Only the web-view frame layout needs the touch listener, which routes taps on the
			// inner web view to the frame's click listener.
			if (view.getId() == R.id.appdavis_instream_ad_webview_frame) {
				View webView = view
						.findViewById(R.id.appdavis_instream_ad_webview);
				webView.setOnTouchListener(touchListener);
			}

			ADVSClickURLInfoModel info = (ADVSClickURLInfoModel) adDataImpl;
			// The ad goes to ImpTask only when the cache lacks it, so placing the same ad again in
			// another view sends nothing.
			if (!ImpTaskInfoCache.contains(info)) {
				List<ADVSClickURLInfoModel> adDatas = new ArrayList<ADVSClickURLInfoModel>();
				adDatas.add(info);
				new ImpTask(context).execute(adDatas);
			}
		}

		return view;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			InstreamInfoModelImpl data = (InstreamInfoModelImpl) adDataWeakMap
					.get(v);
			// A view that was never bound through placeAd has no map entry, so its clicks are
			// ignored.
			if (data == null) {
				return;
			}
			if (internalAdListener != null) {
				internalAdListener.onAdClicked(data.redirect_url());
			}
			AppInstallationMonitor.getInstance().addMonitorAppClickInfo(
					v.getContext(), data);
		}
	};

	// Forwards a finished tap on the ad web view to its frame's click listener.
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_UP triggers a click. Returning false for other actions leaves them to
			// the web view.
			if (event.getAction() != MotionEvent.ACTION_UP) {
				return false;
			}

			if (v.getId() == R.id.appdavis_instream_ad_webview) {
				View parent = (View) v.getParent();
				return parent.performClick();
			}

			return false;
		}
	};

	private class InstreamAdTask extends
			BaseAsyncTask<Void, Void, String> {

		/**
		 * Set on the background thread, either from the init exception or from the HTTP failure,
		 * and read in onPostExecute.
		 */
		private Exception mException = null;

		@Override
		protected String doInBackground(Void... params) {
			// Wait until the SDK initialization is done or the task is cancelled.
			while (true) {
				if (isCancelled()) {
					return "";
				}

				// Done ends the wait, and so does a recorded init exception, which fails the load.
				// Otherwise it polls every 100 ms.
				if (AppDavis.ADVSInitStatus == AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone) {
					break;
				} else if (AppDavis.ADVSInitException != null) {
					mException = AppDavis.ADVSInitException;
					return "";
				}
				sleep(100);
			}
			try {
				HttpRequest httpRequest = new HttpRequest();
				// The request carries the current sequence, which advances only after a response
				// parses.
				return httpRequest.adInstreamRequest(context, adSpotId,
						adCount, positions, sequence);

			} catch (HttpRequestException e) {
				mException = e;
			}

			return "";
		}

		@Override
		protected void onPostExecute(String jsonResponse) {

			// An empty response with no recorded exception becomes the failure "No ads".
			if (mException == null && TextUtils.isEmpty(jsonResponse)) {
				mException = new Exception("No ads");
			}

			if (mException != null) {
				if (internalAdListener != null) {
					internalAdListener.onAdsLoadedFail(mException.getMessage());
				}
				return;
			}

			try {
				List<InstreamInfoModelImpl> items = InstreamInfoModelImpl
						.parseJson(jsonResponse);
				// The adjuster receives the items before the listener is told about them.
				adjuster.insertAds(items);

				if (internalAdListener != null) {
					internalAdListener.onAdsLoaded(items);
				}

			} catch (JSONException e) {

				e.printStackTrace();
				if (internalAdListener != null) {
					internalAdListener.onAdsLoadedFail(e.getMessage());
				}
				return;
			}

			// This is reached only after a parsed response. The failure paths above return
			// before it.
			sequence = (sequence + 1) % maxSequence;
		}

		private void sleep(long time) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				// An interrupt is only logged, and the wait loop keeps polling.
				e.printStackTrace();
			}
		}
	}
}
