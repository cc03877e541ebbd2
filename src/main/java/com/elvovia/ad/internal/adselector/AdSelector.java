/*
 * Groups the ad repository, the selection config and the picker used to find and choose an ad for
 * a slot; it holds no logic of its own.
 */
package com.elvovia.ad.internal.adselector;

public class AdSelector {
    public final AdRepository adRepository;
    public final SelectionConfig selectionConfig;
    public final AdPicker adPicker;

    public AdSelector(AdRepository adRepository, SelectionConfig selectionConfig, AdPicker adPicker) {
        this.adRepository = adRepository;
        this.selectionConfig = selectionConfig;
        this.adPicker = adPicker;
    }
}
