/*
 * Podcast list variant for result screens: it titles the toolbar from a "title" intent extra when
 * non-empty, clears stored speech recognition results on back, and hides the speech recognition
 * menu item.
 */
package com.sollavo.v2.activities;

import android.text.TextUtils;
import android.view.Menu;

import com.sollavo.v2.utils.SpeechToTextUtil;
import com.bralevio.v2.rc.R;

public class PodcastsResultActivity extends PodcastsActivity {

    @Override
    protected String getToolbarTitle() {
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title))
            return super.getToolbarTitle();
        return title;
    }

    @Override
    public void onBackPressed() {
        SpeechToTextUtil.getInstance().clearRecognitionResults();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        dialog.getMenuItemById(R.id.speech_recognition).setVisible(false);
        return result;
    }
}
