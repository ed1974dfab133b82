/*
 * Shows an ad as an icon image with a one-line title below it, both centred inside this ViewGroup.
 * Each size comes from an XML attribute or a setter, and any size still zero falls back to the app
 * configuration's icon-ad value, scaled to device pixels by mdpiToDeviceDpi. setItem stores the
 * model and starts a LoadIconImageTask, which downloads the creative bitmap in the background and
 * retries with growing delays. Its onPostExecute sets the image and title and notifies the
 * listener. onMeasure sizes both children and onLayout stacks them vertically, and a tap on the
 * image notifies the listener and records the click with AppInstallationMonitor.
 */
package com.fenvinor.android.sdk.icon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.model.IconInfoModelImpl;
import com.fenvinor.android.sdk.util.AppInstallationMonitor;
import com.fenvinor.android.sdk.util.BaseAsyncTask;
import com.fenvinor.android.sdk.util.FontSizeFitTextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 広告を表示するアイコンをViewするクラスです。<br>
 *
 */
public class IconAdView extends ViewGroup {
	
	/**
	 * Attributes read by the first obtainStyledAttributes call; getDimension(0) and getColor(1)
	 * index into this array, so its order must match those reads.
	 */
	private static final int[] attr = new int[] {
		android.R.attr.textSize,
		android.R.attr.textColor,
	};
	
	private ImageView iconImage;
	private TextView iconTitle;
	private IconInfoModelImpl iconInfoModel;
	private ADVSIconAdViewListener listener;
	private LoadIconImageTask loadIconImageTask = null;
	/**
	 * Zero in this and the other float size fields means unset, and the matching getter then
	 * derives a value from the app configuration.
	 */
	private float iconWidth = 0f;
	private float iconHeight = 0f;
	private float iconTitlePadding = 0f;
	/**
	 * MATCH_PARENT makes onMeasure give the title the parent width minus twice the padding; any
	 * other value is measured exactly.
	 */
	private int titleWidth = ViewGroup.LayoutParams.MATCH_PARENT;
	/**
	 * WRAP_CONTENT lets the title pick its own height; any other value is measured exactly.
	 */
	private int titleHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Mirrors the title's visibility so onMeasure and onLayout can leave out its height when it is
	 * GONE.
	 */
	private boolean isTitleVisible = true;
	/**
	 * Title text size in pixels, taken from android:textSize and then kept in step by setTextSize.
	 */
	private float titleTextSize = 0f;
	private float contentWidth = 0f;
	private float contentHeight = 0f;
	
	/**
	 * コンストラクタ
	 */
	public IconAdView(Context context) {
		this(context, null);
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public IconAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param context Context
	 * @param attrs AttributetSet
	 * @param defStyle スタイル
	 */
	public IconAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The text color defaults to black when android:textColor is not given.
		TypedArray attrArray = context.obtainStyledAttributes(attrs, attr);
		titleTextSize = attrArray.getDimension(0, 0);
		int color = attrArray.getColor(1, Color.BLACK);
		attrArray.recycle();
		
		// Custom attributes are read as whole pixels; an absent attribute leaves 0, which the
		// getters treat as unset.
		TypedArray cArray = context.obtainStyledAttributes(attrs, R.styleable.IconAdView);
		iconWidth = cArray.getDimensionPixelSize(R.styleable.IconAdView_imageWidth, 0);
		iconHeight = cArray.getDimensionPixelSize(R.styleable.IconAdView_imageHeight, 0);
		iconTitlePadding = cArray.getDimensionPixelSize(R.styleable.IconAdView_titlePadding, 0);
		contentWidth = cArray.getDimensionPixelSize(R.styleable.IconAdView_contentWidth, 0);
		contentHeight = cArray.getDimensionPixelSize(R.styleable.IconAdView_contentHeight, 0);
		cArray.recycle();
		
		// The image must be added first and the title second, because onLayout positions them by
		// getChildAt(0) and getChildAt(1).
		iconImage = newIconImage(context);
		iconTitle = newIconTitle(context, color);
		addView(iconImage);
		addView(iconTitle, new LayoutParams(titleWidth, titleHeight));
	}
	
	/**
	 * IconAdViewLisenterを設定します。
	 * @param listener IconAdViewLisenter
	 */
	public void setOnADVSIconAdViewListener(ADVSIconAdViewListener listener) {
		this.listener = listener;
	}
	
	/**
	 * アイコンサイズを設定します。
	 * 
	 * @param width 横幅ピクセル
	 * @param height 高さピクセル
	 */
	public void setIconSize(int width, int height) {
		// Only the stored size changes here; onMeasure applies it after requestLayout.
		if (iconImage != null) {
			iconWidth = width;
			iconHeight = height;
			requestLayout();
		}
	}
	
	/**
	 * アイコンのテキスト表示の有無を決定します。
	 * 
	 * @param isVisible true：表示する / false：表示しない
	 */
	public void setTextVisible(boolean isVisible) {
		if (iconTitle != null) {
			iconTitle.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			isTitleVisible = isVisible;
			requestLayout();
		}
	}

	/**
	 * アイコンとテキストの間のスペースを設定します。（指定したスペースはアイコン上下の両方に追加されます。）
	 * 
	 * @param padding スペース（ピクセル）
	 */
	public void setTextPadding(int padding) {
		if (iconTitle != null) {
			// Passing 0 does not remove the space, because getTitlePadding then falls back to the
			// configured padding.
			iconTitlePadding = padding;
			requestLayout();
		}
	}
	
	/**
	 * テキスト用のViewサイズを設定する。
	 * 
	 * @param width 横幅ピクセル
	 * @param height 高さピクセル
	 */
	public void setTitleSize(int width, int height) {
		if (iconTitle != null) {
			// Passing 0 for either side makes the getter use the configured size, while
			// MATCH_PARENT and WRAP_CONTENT keep their special meaning in onMeasure.
			titleWidth = width;
			titleHeight = height;
			requestLayout();
		}
	}
	
	/**
	 * テキストのフォントサイズを設定する。
	 * 
	 * @param size フォントサイズ
	 */
	public void setTextSize(int size) {
		if (iconTitle != null) {
			iconTitle.setTextSize(size);
			// Kept in pixels, so a later icon load applies it again.
			titleTextSize = iconTitle.getTextSize();
		}
	}
	
	/**
	 * テキストのフォントサイズを設定する。
	 * 
	 * @param unit 単位
	 * @param size フォントサイズ
	 */
	public void setTextSize(int unit, int size) {
		if (iconTitle != null) {
			iconTitle.setTextSize(unit, size);
			// getTextSize returns pixels whatever unit was passed, so titleTextSize stays in
			// pixels.
			titleTextSize = iconTitle.getTextSize();
		}
	}
	
	/**
	 * テキストのフォントカラーを設定する。
	 * 
	 * @param color フォントカラー
	 */
	public void setTextColor(int color) {
		if (iconTitle != null) {
			iconTitle.setTextColor(color);
		}
	}
	
	/**
	 * テキストのフォントカラーを設定する。
	 * 
	 * @param colors フォントカラー
	 */
	public void setTextColor(ColorStateList colors) {
		if (iconTitle != null) {
			iconTitle.setTextColor(colors);
		}
	}
	
	/**
	 * IconAdViewにModelをセットします。
	 * 
	 * @param item IconAdインフォーメーション
	 */
	public void setItem(IconInfoModelImpl item) {
		this.iconInfoModel = item;
		if (loadIconImageTask != null) {
			// Any running load is cancelled without interrupting its thread; its loop stops when
			// it sees isCancelled on its next pass.
			loadIconImageTask.cancel(false);
			loadIconImageTask = null;
		}
		// The task reads iconInfoModel while it runs, so the model has to be stored before
		// execute.
		loadIconImageTask = new LoadIconImageTask();
		loadIconImageTask.execute();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size set by super is replaced by the setMeasuredDimension calls below when the
		// height mode is AT_MOST or EXACTLY.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// The image is always measured at an exact size from getIconWidth and getIconHeight,
		// whatever the parent's spec allows.
		int imageWSpec = MeasureSpec.makeMeasureSpec(getIconWidth(), MeasureSpec.EXACTLY);
		int imageHSpec = MeasureSpec.makeMeasureSpec(getIconHeight(), MeasureSpec.EXACTLY);

		iconImage.measure(imageWSpec, imageHSpec);
		
		int titleWSpec,titleHSpec;
		if (titleWidth != ViewGroup.LayoutParams.MATCH_PARENT) {
			titleWSpec = MeasureSpec.makeMeasureSpec(getTitleWidth(), MeasureSpec.EXACTLY);
		} else {
			// Example: a 300 px spec with padding 8 gives the title 284 px under the parent's own
			// width mode.
			titleWSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getTitlePadding() * 2, widthMode );
		}
		if (titleHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
			titleHSpec = MeasureSpec.makeMeasureSpec(getTitleHeight(), MeasureSpec.EXACTLY);
		}else{
			// UNSPECIFIED lets the single-line title report its natural height.
			titleHSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);
		}
		
		iconTitle.measure(titleWSpec, titleHSpec);
		
		int titleHeight = 0;
		if(isTitleVisible){
			// This local shadows the titleHeight field and holds the title's height plus padding
			// above and below, or 0 when the title is hidden.
			titleHeight = iconTitle.getMeasuredHeight() + getTitlePadding() * 2;
		}
		
		int contentsWidth = getContentWidth();
		// Example: image 100, title 20 and padding 5 give 100 + 30 + 10 = 140, raised to
		// getContentHeight if that is larger.
		int contentsHeight = iconImage.getMeasuredHeight() + titleHeight + (getTitlePadding() * 2);
		contentsHeight = Math.max(contentsHeight, getContentHeight());
		
		// Under AT_MOST the width is the configured content width rather than the children's size;
		// under EXACTLY the parent's size is used.
		switch (heightMode) {
		case MeasureSpec.AT_MOST:
			switch (widthMode) {
			case MeasureSpec.AT_MOST:
				setMeasuredDimension(contentsWidth, contentsHeight);
				break;
			case MeasureSpec.EXACTLY:
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), contentsHeight);
				break;
			}
			break;
		case MeasureSpec.EXACTLY:
			switch (widthMode) {
			case MeasureSpec.AT_MOST:
				setMeasuredDimension(contentsWidth, MeasureSpec.getSize(heightMeasureSpec));
				break;
			case MeasureSpec.EXACTLY:
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
				break;
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		
		//スペースを区切りとしたアイコンとテキストの位置で、アイコンとテキストを中央に配置する。
		int contentHeight = iconImage.getMeasuredHeight() +
				(isTitleVisible ? (iconTitle.getMeasuredHeight() + getTitlePadding()) : 0);
		
		int iconStartWidth = (width - iconImage.getMeasuredWidth()) / 2;
		// Example: height 140, image 100, title 20 and padding 5 give a content height of 125, an
		// icon top of (140 - 125) / 2 = 7 and a title top of 7 + 100 + 5 = 112.
		int iconStartHeight = (height - contentHeight) / 2;
		int titleStartWidth = (width - iconTitle.getMeasuredWidth()) / 2;
		int titleStartHeight = iconStartHeight + iconImage.getMeasuredHeight() + getTitlePadding();
		// getChildAt(0) and getChildAt(1) are iconImage and iconTitle because of the constructor's
		// addView order.
		getChildAt(0).layout(
				iconStartWidth,
				iconStartHeight, 
				iconStartWidth + iconImage.getMeasuredWidth(),
				iconStartHeight + iconImage.getMeasuredHeight());
		getChildAt(1).layout(
				titleStartWidth, 
				titleStartHeight,
				titleStartWidth + iconTitle.getMeasuredWidth(),
				titleStartHeight + iconTitle.getMeasuredHeight());
	}
	
	private ImageView newIconImage(Context context) {
		ImageView iconImage = new ImageView(context);
		// FIT_CENTER keeps the bitmap's aspect ratio inside the exact size onMeasure gives the
		// image.
		iconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iconImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.iconAdLoaderDidClickIconAdView();
				}
				// The click is recorded even when no listener is set, using the model last passed
				// to setItem.
				AppInstallationMonitor.getInstance().addMonitorAppClickInfo(getContext(), iconInfoModel);
			}
		});
		return iconImage;
	}
	
	private FontSizeFitTextView newIconTitle(Context context, int color) {
		FontSizeFitTextView iconTitle = new FontSizeFitTextView(context);
		// A single line with an end ellipsis keeps the title's measured height to one line of
		// text.
		iconTitle.setLines(1);
		iconTitle.setEllipsize(TextUtils.TruncateAt.END);
		// getTitleTextSize may call mdpiToDeviceDpi, which needs getResources; this works here
		// because the super constructor has already run.
		iconTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTitleTextSize());
		iconTitle.setTextColor(color);
		iconTitle.setGravity(Gravity.CENTER);
		return iconTitle;
	}

	private int getIconWidth() {
		// A non-zero size from an attribute or setter wins; otherwise the configured mdpi value is
		// scaled to device pixels. The getters below follow the same rule.
		if(iconWidth != 0){
			return (int) iconWidth;
		}
		return mdpiToDeviceDpi((float) AppDavis.getAppConfInfo().getIconAdConf().getImgWidth());
	}

	private int getIconHeight() {
		if(iconHeight != 0){
			return (int) iconHeight;
		}
		return mdpiToDeviceDpi((float) AppDavis.getAppConfInfo().getIconAdConf().getImgHeight());
	}

	private int getTitleWidth() {
		// onMeasure calls this only when titleWidth is not MATCH_PARENT.
		if(titleWidth != 0){
			return titleWidth;
		}
		return mdpiToDeviceDpi((float) AppDavis.getAppConfInfo().getIconAdConf().getTextWidth());
	}

	private int getTitleHeight() {
		if(titleHeight != 0){
			return titleHeight;
		}
		return mdpiToDeviceDpi((float) AppDavis.getAppConfInfo().getIconAdConf().getTextHeight());
	}

	private int getTitlePadding() {
		if(iconTitlePadding != 0){
			return (int) iconTitlePadding;
		}
		return mdpiToDeviceDpi((float) AppDavis.getAppConfInfo().getIconAdConf().getTextPadding());
	}

	private int getContentWidth() {
		if(contentWidth != 0){
			return (int) contentWidth;
		}
		return mdpiToDeviceDpi((float) AppDavis.getAppConfInfo().getIconAdConf().getWidth());
	}

	private int getContentHeight() {
		if(contentHeight != 0){
			return (int) contentHeight;
		}
		return mdpiToDeviceDpi((float) AppDavis.getAppConfInfo().getIconAdConf().getHeight());
	}

	private float getTitleTextSize() {
		if(titleTextSize != 0){
			return titleTextSize;
		}
		return mdpiToDeviceDpi((float) AppDavis.getAppConfInfo().getIconAdConf().getTextFontSize());
	}

	private int mdpiToDeviceDpi(float mdpi) {
		// Scales by screen density, adds 0.5 to round, multiplies by the zoom dimension and then
		// truncates. Example: 50 at density 2.0 with zoom 1.0 gives (100 + 0.5) * 1.0, truncated
		// to 100.
		float density = getResources().getDisplayMetrics().density;
		float zoom = getResources().getDimension(R.dimen.appdavis_icon_device_zoom);
		return (int)(((mdpi * density) +0.5f) * zoom);
	}
	
	/**
	 * The params and progress types are not used; the URL comes from iconInfoModel.creative_url,
	 * read on the background thread.
	 */
	private class LoadIconImageTask extends BaseAsyncTask<String, Void, Bitmap>{
		
		/**
		 * 最長接続間隔 msec
		 */
		private static final long MAX_CONNECT_INTERVAL = 60 * 1000;
		
		@Override
		protected Bitmap doInBackground(String... params) {
			
			long connectTime = System.currentTimeMillis();
			// The configured retry interval is in seconds and becomes the first delay in
			// milliseconds; for example, 2.5 gives 2500 ms.
			long connectInterval = (long)(AppDavis.getAppConfInfo().getAppconfRetryInterval() * 1000.0);
			
			Bitmap icon = null;
			
			// This keeps retrying after a connection failure until a bitmap decodes or the task is
			// cancelled. A malformed or missing URL, or a response that does not decode, ends it
			// with null, which onPostExecute reports as a failure.
			while(icon == null){

				if(isCancelled()){
					break;
				}
				
				//100ミリ秒単位でループさせて判定
				if(connectTime > System.currentTimeMillis()){
					sleep(100);
					continue;
				}
				
				HttpURLConnection connection = null;
				try {
					// The URL is read again on each attempt from whichever model is current.
					URL url = new URL(iconInfoModel.creative_url);
					connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream is = connection.getInputStream();
					icon = BitmapFactory.decodeStream(is);
					if (icon == null) {
						break;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					break;
				} catch (IOException e) {
					// An IOException leaves icon null, so the loop waits the current interval and
					// tries again.
					e.printStackTrace();
				} finally {
					if (connection != null) {
						// Each attempt disconnects in finally, whether it succeeded or failed.
						connection.disconnect();
					}
				}
				
				//成功して取得できるまで再接続する。
				//接続間隔は定数の最大接続間隔まで２倍に加算していく。
				connectTime = System.currentTimeMillis() + connectInterval;
				// Example: a 5000 ms start gives waits of 5, 10, 20 and 40 seconds, then 60
				// seconds for every later attempt.
				connectInterval = Math.min(connectInterval * 2, MAX_CONNECT_INTERVAL);

			}
			return icon;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			
			if(result != null){
				// The image and title change only on success; on failure the previous image and
				// text stay as they were.
				iconImage.setImageBitmap(result);
				iconTitle.setText(iconInfoModel.title);
				if (listener != null) {
					listener.iconAdLoaderDidReceiveIconAdView();
				}
				// The text size is set again after the new text is applied, undoing any shrink to
				// fit the old text.
				iconTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTitleTextSize());
			}else{
				if (listener != null) {
					listener.iconAdLoaderDidFailedToReceiveIconViewError("Failed LoadIconImageTask");
				}
			}
			// Clearing the field lets the next setItem skip cancelling a finished task.
			loadIconImageTask = null;
		}
		
		private void sleep(long time){
			try {
				// An interrupt is ignored; it does not end the loop.
				Thread.sleep(time);
			} catch (InterruptedException e) {
			}
		}
	}
}
