/*
 * Wraps the one ad that AdPicker chose from the candidates.
 */
package com.elvovia.ad.internal.context;

import com.elvovia.ad.internal.ad.Ad;

public class PickedAd {
    public final Ad ad;

    public PickedAd(Ad ad) {
        this.ad = ad;
    }
}
