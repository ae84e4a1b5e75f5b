/*
 * Renews the user's social login when its token has expired (TabsBaseActivity offers it). The
 * screen shows that it is working, asks the social SDK for a fresh token, and closes once the
 * token is renewed; a failure is shown instead.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.bralevio.v2.rc.R;

public class RegistrationActivity extends TrackableActivity {

    private TextView message;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);
        message = (TextView) findViewById(R.id.registration_message);
        progress = findViewById(R.id.registration_progress);
        renewLogin();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.screens_login_title));
    }

    private void renewLogin() {
        message.setText(LocaleUtils.getInstance().getString(R.string.screens_login_message));
        progress.setVisibility(View.VISIBLE);
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken accessToken) {
                Logger.logD("RegistrationActivity: the login token is renewed");
                finish();
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                Logger.logE("RegistrationActivity: the login token could not be renewed");
                progress.setVisibility(View.GONE);
                String failure = LocaleUtils.getInstance().getString(R.string.screens_login_failed);
                message.setText(failure);
                Toast.makeText(RegistrationActivity.this, failure, Toast.LENGTH_LONG).show();
            }
        });
    }
}
