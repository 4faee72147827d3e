package com.privenex.tafad.providers;

/**
 * Held by AdsPool; nothing picks through it yet (AdsPool.sortAds does the weighted picking).
 */
public class AdProviderSelector {
}
