/*
 * Picks one candidate uniformly at random, or fails with NO_AD when the list is empty.
 */
package com.elvovia.ad.internal.adselector;

import java.util.Random;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.context.AdCandidates;
import com.elvovia.ad.internal.context.PickedAd;
import com.elvovia.ad.internal.util.Result;

/** 候補の中から一つを選ぶ。 */
public class AdPicker {
    public final Random random = new Random();

    public Result<PickedAd> pick(AdCandidates candidates) {
        if (candidates.ads.isEmpty()) {
            return Result.failure(new AdError(ErrorCode.NO_AD));
        }
        // nextInt(size) gives an index from 0 to size-1, so with three candidates each has a
        // one-in-three chance.
        return Result.success(new PickedAd(candidates.ads.get(this.random.nextInt(candidates.ads.size()))));
    }
}
