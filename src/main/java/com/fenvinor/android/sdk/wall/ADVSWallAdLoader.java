package com.fenvinor.android.sdk.wall;

/**
 * @class ADVSWallAdLoader
 * @brief ウォール型広告表示.
 */
public interface ADVSWallAdLoader {

    /**
     * 広告表示
     */
    public void show();

    /**
     * 広告表示
     * 
     * @param Class<? extends WallAdActivity> customActivity クラス
     */
    public void show(Class<? extends WallAdActivity> customActivity);

    /**
     * 広告表示リスナー設定
     * 
     * @param ADVSWallAdLoadListener listener リスナー
     */
    public void setOnWallAdLoadListener(ADVSWallAdLoadListener listener);

}
