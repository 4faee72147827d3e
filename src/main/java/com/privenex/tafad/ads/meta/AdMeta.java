/*
 * Collects AdField markers in insertion order, with adding as its only operation.
 */
package com.privenex.tafad.ads.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad fields a provider fills.
 */
public class AdMeta {
    private List<AdField> mFields = new ArrayList<>();

    public void addField(AdField field) {
        mFields.add(field);
    }
}
