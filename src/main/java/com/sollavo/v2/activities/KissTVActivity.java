/*
 * The station's live TV: its web player in the web screen, which may turn to landscape.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;

public class KissTVActivity extends WebActivity {

    public static void startTVActivity(Context context, String tvUrl, boolean allowLandscape, boolean showMenuButton) {
        Intent intent = getWebActivityIntent(context, tvUrl, null, allowLandscape, showMenuButton, true);
        intent.setClass(context, KissTVActivity.class);
        context.startActivity(intent);
    }
}
