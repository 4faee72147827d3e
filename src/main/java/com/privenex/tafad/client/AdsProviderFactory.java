/*
 * Builds an AdProvider for a key; AdsClient skips null results.
 */
package com.privenex.tafad.client;

import com.privenex.tafad.providers.AdProvider;

public interface AdsProviderFactory {
    AdProvider createAdProvider(String providerKey);
}
