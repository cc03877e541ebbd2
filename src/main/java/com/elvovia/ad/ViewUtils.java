/*
 * A view counts as shown only when View.isShown() holds and PowerManager reports the device as
 * interactive; a missing PowerManager counts as not shown.
 */
package com.elvovia.ad;

import android.content.Context;
import android.os.PowerManager;
import android.view.View;

public class ViewUtils {
    /** Viewが表示されていて、端末が操作可能な状態(画面オン)であるか。 */
    public static boolean isShown(Context context, View view) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return view.isShown() && powerManager != null && powerManager.isInteractive();
    }
}
