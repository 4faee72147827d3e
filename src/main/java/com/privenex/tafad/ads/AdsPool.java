/*
 * Holds approved ads grouped by provider and builds a play order from them. addAd stores each ad,
 * and sortAds draws ads at random, with each provider weighted by its priority, into a new sorted
 * list. getNextAd and getNextAds step through that list with a cursor, which persists across sorts
 * and resets and wraps to the start whenever it passes the end.
 */
package com.privenex.tafad.ads;

import com.privenex.tafad.providers.AdProvider;
import com.privenex.tafad.providers.AdProviderSelector;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdsPool {

    public static String TAG = AdsPool.class.getSimpleName();

    /**
     * Ads keyed by their provider key; sortAds draws from copies of these lists, so they stay
     * whole.
     */
    private Map<String, List<AdResource>> mGroupedAds;
    private Map<String, AdProvider> mProviders;
    private List<AdResource> mAds;
    private List<AdResource> mSortedAds;
    private Random mRandom;
    /**
     * Index of the ad last returned by getNextAd; -1 before the first call.
     */
    private int mCursor;
    private AdProviderSelector mProviderSelector;

    public AdsPool(){
        mGroupedAds = new ConcurrentHashMap<>();
        mProviders = new ConcurrentHashMap<String, AdProvider>();
        mAds = new CopyOnWriteArrayList<AdResource>();
        mSortedAds = new CopyOnWriteArrayList<AdResource>();
        mRandom = new Random();
        mRandom.setSeed(System.currentTimeMillis());
        mCursor = -1;
        mProviderSelector = new AdProviderSelector();

    }

    public void addProvider(AdProvider provider){
        mProviders.put(provider.getKey(), provider);
    }

    /**
     * Drops the provider and removes its ads from the flat and sorted lists, so they are not
     * handed out again.
     */
    public void removeProvider(AdProvider provider){
        mProviders.remove(provider.getKey());
        List<AdResource> ads = mGroupedAds.remove(provider.getKey());
        if(ads != null){
            mAds.removeAll(ads);
            mSortedAds.removeAll(ads);
        }
    }

    public AdProviderSelector providerSelector(){
        return mProviderSelector;
    }

    /**
     * Leaves mCursor untouched.
     */
    public void reset(){
        mProviders.clear();
        mGroupedAds.clear();
        mAds.clear();
        mSortedAds = new CopyOnWriteArrayList<AdResource>();
    }

    public List<AdResource> getAds(){
      return mAds;
    }
    public List<AdResource> getSortedAds(){
        return mSortedAds;
    }


    /**
     * Example with three sorted ads: the cursor goes from -1 to 0, 1, 2 and then wraps to 0. After
     * a re-sort with fewer ads, a cursor that is out of range also wraps to 0.
     */
    public AdResource getNextAd(){
        if(mSortedAds.size() == 0) return null;

        mCursor++;
        if(mCursor >= mSortedAds.size())
            mCursor = 0;
        return mSortedAds.get(mCursor);
    }

    /**
     * The count is capped at the list size, so one call never returns the same ad twice. Example:
     * asking for 5 with 3 ads returns 3, starting after the cursor.
     */
    public List<AdResource> getNextAds(int length){
        AdResource ad = null;
        List<AdResource> ads = new CopyOnWriteArrayList<AdResource>();

        if(mSortedAds.size() == 0) return ads;
        int end = length;
        if(end > mSortedAds.size()) end = mSortedAds.size();

        for(int i = 0; i < end; i++){
            ad = getNextAd();
            if(ad != null)
                ads.add(ad);
        }

        return ads;
    }


    /**
     * There is no duplicate check, so adding the same ad twice stores it twice.
     */
    public void addAd(AdResource ad){

        if(!mGroupedAds.containsKey(ad.getProviderKey()))
            mGroupedAds.put(ad.getProviderKey(), new CopyOnWriteArrayList<AdResource>());

        mGroupedAds.get(ad.getProviderKey()).add(ad);

        mAds.add(ad);
    }

    public void sortAds(){

        LogHelper.log(TAG, "sortAds  ");

        List<AdProvider> sortedProviders = new ArrayList<AdProvider>(mProviders.values());

        // Ascending priority; this order only decides where each key sits in scaleList.
        Collections.sort(sortedProviders, new Comparator<AdProvider>() {
            @Override
            public int compare(AdProvider op1, AdProvider op2) {
                return (op1.getPriority() > op2.getPriority() ? 1 : -1);
            }
        });

        // The lists are copied too, so the removals below leave mGroupedAds whole for the next sort.
        Map<String, List<AdResource>> groupedAds = new ConcurrentHashMap<String, List<AdResource>>();
        for(Map.Entry<String, List<AdResource>> entry : mGroupedAds.entrySet()){
            groupedAds.put(entry.getKey(), new ArrayList<AdResource>(entry.getValue()));
        }

        // Provider keys repeated in proportion to their priority, used for weighted random picks
        List<String> scaleList = new ArrayList<String>();

        int count = 0;
        for(AdProvider provider: sortedProviders){
                count += provider.getPriority();
        }

        for(AdProvider provider: sortedProviders){
            // Integer share out of 100. Example: priorities 1 and 3 give a total of 4, so 25 and
            // 75 entries, and each draw picks the second provider three times as often.
            int n = (provider.getPriority()*100/count);
            for(int i = 0; i < n; i++){
                scaleList.add(provider.getKey());
            }
        }



        // Ads whose provider key is not in mProviders have no scaleList entries; when only such
        // ads remain, the loop stops because scaleList is empty.
        int length = mAds.size();
        // Built apart and swapped in at the end, so each sort starts empty and readers never see
        // a half-built list.
        List<AdResource> sortedAds = new ArrayList<AdResource>();

        // Runs until as many ads have been placed as mAds holds, or no provider is left to draw
        // from. Each placed ad is removed from its list so it is not picked again.
        while(length > 0 && scaleList.size() > 0){
            String providerKey = scaleList.get(mRandom.nextInt(scaleList.size()));
            List<AdResource> list = groupedAds.get(providerKey);

            if(list != null) {
                int size = list.size();
                // An emptied provider is dropped from both structures, so later draws land only on
                // providers that still have ads.
                if (size == 0) {
                    groupedAds.remove(providerKey);
                    Iterator<String> iter = scaleList.iterator();
                    while (iter.hasNext()) {
                        if(iter.next().equals(providerKey)){
                            iter.remove();
                        }
                    }
                    continue;
                }
                int index = mRandom.nextInt(size);
                sortedAds.add(list.get(index));
                list.remove(index);
                length--;
            } else {
                // A provider without ads can never be drawn from.
                scaleList.removeAll(Collections.singleton(providerKey));
            }
        }
        mSortedAds = new CopyOnWriteArrayList<AdResource>(sortedAds);


    }


}
