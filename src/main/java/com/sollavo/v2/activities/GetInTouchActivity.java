/*
 * The contact screen: the ways to reach a show (text, call, tweet, e-mail) that GetInTouchModel
 * builds from the launching intent (PARCELABLE_SHOW_KEY with SHOW_MODEL_KEY or
 * GET_IN_TOUCH_MODEL_KEY), shown as a list; a tapped option opens the app that handles it.
 */
package com.sollavo.v2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.sollavo.core.models.GetInTouchModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.sollavo.v2.presenters.GetInTouchPresenter;
import com.bralevio.v2.rc.R;

/**
 * The screen builds nothing itself. It hands the intent to the model and presenter, and the
 * presenter reports back through the listener methods below.
 */
public class GetInTouchActivity extends TrackableActivity implements GetInTouchPresenter.GetInTouchListener {

    RecyclerView contactList;
    GetInTouchPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_in_touch);
        contactList = (RecyclerView) findViewById(R.id.contact_us_list);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        // The model is built from this screen and its launching intent; setupContactList then
        // starts configuring the list.
        presenter = new GetInTouchPresenter(new com.sollavo.v2.models.GetInTouchModel(this, getIntent()), this);
        presenter.setupContactList();
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.page_title_contact));
    }

    @Override
    public void OnConfigured() {
        // Asks the presenter for the adapter; adapterConfigured is where an adapter gets attached
        // to the list.
        presenter.setupAdapter();
    }

    /**
     * Nothing to contact: says so, as the tabs screen does, and closes.
     */
    @Override
    public void failedToConfigure() {
        // The screen closes right after the toast, so the user goes back to where they came from.
        Toast.makeText(this, "feature not available", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void adapterConfigured(ContactUsAdapter adapter) {
        contactList.setAdapter(adapter);
    }

    @Override
    public void onSmsClicked(GetInTouchModel model) {
        // ACTION_SENDTO with an smsto: URI reaches only messaging apps, with the number already
        // filled in.
        open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + model.getSMS())));
    }

    @Override
    public void onCallClicked(GetInTouchModel model) {
        // ACTION_DIAL opens the dialer with the number filled in but places no call, so no call
        // permission is needed.
        open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + model.getPhone())));
    }

    @Override
    public void onEmailClicked(GetInTouchModel model) {
        open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + model.getEmail())));
    }

    /**
     * The show's Twitter account, "@name" or "name".
     */
    @Override
    public void onTwitterClicked(GetInTouchModel model) {
        // A leading "@" is dropped, so "@show" and "show" lead to the same profile. Uri.encode
        // escapes any other characters before they join the address.
        String account = model.getTwitter().startsWith("@") ? model.getTwitter().substring(1) : model.getTwitter();
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + Uri.encode(account))));
    }

    /**
     * Every contact option starts through here, so a missing app is logged rather than crashing
     * the screen; the user sees no message.
     */
    private void open(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logE("GetInTouchActivity: no app for " + intent.getData(), e);
        }
    }
}
