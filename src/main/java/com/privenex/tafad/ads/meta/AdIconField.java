/*
 * An AdField subtype with no members, usable as an AdMeta entry.
 */
package com.privenex.tafad.ads.meta;

public class AdIconField extends AdField {
}
