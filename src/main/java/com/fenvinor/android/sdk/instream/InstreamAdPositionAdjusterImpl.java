/*
 * Keeps in-stream ads at positions in a list that mixes content rows with ads, and maps mixed
 * positions back to content positions. insertAds shifts each incoming ad by the rows already
 * placed and drops ads beyond currentAdapterSize. It then replaces or appends each remaining ad in
 * ads and rebuilds adPositions, which mirrors ads index for index, so one binary-search hit
 * indexes both. setCurrentAdapterSize must run before insertAds, because with the initial size of
 * zero every ad is dropped. The binary searches assume adPositions is ascending.
 */
package com.fenvinor.android.sdk.instream;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class InstreamAdPositionAdjusterImpl {

    /**
     * Offset added to the next batch of ad positions: the content size plus the ads accepted in
     * the previous insertAds call.
     */
    private int beforeAdapterSize = 0;
    private int currentAdapterSize = 0;

    private List<ADVSClickURLInfoModel> ads = new ArrayList<ADVSClickURLInfoModel>();
    private int[] adPositions = new int[0];

    public int getAdjustedCount(int originalCount) {

        if(originalCount==0) return 0;

        // Counts only ads whose position is below originalCount; e.g. 10 rows and ads at 2, 5 and
        // 12 give 10 + 2 = 12.
        return originalCount + getAdjustedAdsCount(ads, originalCount);
    }

    private int getAdjustedAdsCount(
            List<ADVSClickURLInfoModel> ads, int adapterSize) {

        int adsSize = 0;

        for(ADVSClickURLInfoModel infoModel : ads) {

            if(isAdapterCanIncludeAd(((InstreamInfoModelImpl) infoModel).position(), adapterSize)) {

                adsSize++;
            }
        }

        return adsSize;
    }

    //Convert ad position to original content position of this adapter
    public int getOriginalPosition(int position) {

        int index = Arrays.binarySearch(adPositions, position);

        if(index < 0) {

            // A miss returns -(insertion point) - 1, so ~index is the number of ad positions below
            // position; with ads at 2 and 5, position 4 maps to 4 - 1 = 3.
            return position - ~index;
        }

        // The position itself holds an ad, so it has no content row.
        return -1;
    }

    public boolean isAd(int position) {

        int index = Arrays.binarySearch(adPositions, position);

        if(index >= 0) return true;

        return false;
    }

    public ADVSClickURLInfoModel getAdData(int position) {

        int index = Arrays.binarySearch(adPositions, position);

        if(index >= 0) {

            return ads.get(index);
        }

        return null;
    }

    public void clearAds() {
        ads.clear();
        adPositions = new int[0];
        currentAdapterSize = 0;
        beforeAdapterSize = 0;
    }

    public void insertAds(List<? extends ADVSClickURLInfoModel> newAds) {

        if(newAds == null || newAds.size() <1) return;

        int newAdCount = 0;

        for(ADVSClickURLInfoModel newAd : newAds){

            // Sets the position on the caller's ad object itself; with beforeAdapterSize 12, a
            // position of 3 becomes 15.
            newAd = incrementPosition(newAd, beforeAdapterSize);

            int newAdPosition = ((InstreamInfoModelImpl)newAd).position();

            //スキップした広告に、すでに広告がある場合は上書きする
            if(!isAdapterCanIncludeAd(newAdPosition, currentAdapterSize)) continue;

            // Index in ads of an existing ad at the same position, or -1 when there is none.
            int exchangedIdx = -1;

            int index = 0;
            for(ADVSClickURLInfoModel ad : ads) {

                int position = ((InstreamInfoModelImpl)ad).position();

                if(newAdPosition == position) {
                    exchangedIdx = index;
                    break;
                }

                index++;
            }

            if(-1 < exchangedIdx) {

                ads.set(exchangedIdx, newAd);
            }else{

                ads.add(newAd);
            }

            newAdCount++;
        }

        // Counts replaced ads as well as appended ones; e.g. a size of 10 with two accepted ads
        // gives 12.
        beforeAdapterSize = currentAdapterSize + newAdCount;

        setAdPositions(ads);
    }

    List<? extends ADVSClickURLInfoModel> getAds() {
         // Returns the internal list itself, not a copy.
         return ads;
    }

    private ADVSClickURLInfoModel incrementPosition(ADVSClickURLInfoModel newAd, int adapterSize) {

        int position = ((InstreamInfoModelImpl)newAd).position();

        position = position + adapterSize;

        ((InstreamInfoModelImpl)newAd).setPosition(position);

        return newAd;
    }

    private void setAdPositions(List<ADVSClickURLInfoModel> ads) {

        int[] temps = new int[ads.size()];

        for (int i = 0; i < ads.size(); i++) {

            InstreamInfoModelImpl item = (InstreamInfoModelImpl) ads.get(i);
            temps[i] = item.position();
        }

        adPositions = temps;
    }

    public void setCurrentAdapterSize(int currentAdapterSize) {
        this.currentAdapterSize = currentAdapterSize;
    }

    private boolean isAdapterCanIncludeAd(int position, int adapterSize) {

        // A position equal to adapterSize counts as outside.
        if(position < adapterSize)  return true;

        return false;
    }
}
