/*
 * An AdField subtype with no members, added to an AdMeta field list.
 */
package com.privenex.tafad.ads.meta;

public class AdDescriptionField extends AdField {
}
