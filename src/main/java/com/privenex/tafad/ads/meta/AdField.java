package com.privenex.tafad.ads.meta;

/**
 * A field of AdResource that a provider fills; see AdMeta.
 */
public abstract class AdField {
}
