/*
 * Builds the list of contact options (text, call, tweet, email) for a show or station from data
 * passed in the launching Intent, and relays clicks on them. The caller sets the listener and then
 * calls setupList, which unpacks the Intent, keeps the options whose contact data is present, and
 * reports success or failure. generateAdapter then wraps the collected items in a
 * ContactUsAdapter, which reports clicks back here and on to the listener. The options accumulate
 * in the items field shared by these calls.
 */
package com.sollavo.v2.models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class GetInTouchModel implements ContactUsAdapter.ContactItemClickListener{

    /**
     * Never null-checked, so setListener must be called before setupList or generateAdapter.
     */
    private GetInTouchModelListener listener;
    private Intent intent;
    private com.sollavo.core.models.GetInTouchModel getInTouchModel;
    private Context context;
    private ArrayList<ContactUsItem> items;
    private ContactUsAdapter adapter;

    public interface GetInTouchModelListener {
        void configuredSuccess();
        void failedToConfigure();
        void adapterConfigured(ContactUsAdapter adapter);
        void onItemClick (ContactType contactType);
    }
    
    public GetInTouchModel (Context context, Intent intent){
        this.intent = intent;
        this.context = context;
        items = new ArrayList<>();
    }

    public void setListener(GetInTouchModelListener listener) {
        this.listener = listener;
    }

    private Model getModelToParse() {
        // The int extra selects which parcel key holds the model: 1 for a show, 0 for a
        // get-in-touch model. A missing extra gives -1 and, like any other code, yields null.
        int code = intent.getIntExtra("PARCELABLE_SHOW_KEY", -1);
        Model model = null;
        switch (code) {
            case 1:
                model = intent.getParcelableExtra("SHOW_MODEL_KEY");
                break;
            case 0:
                model = intent.getParcelableExtra("GET_IN_TOUCH_MODEL_KEY");
                break;
        }
        return model;

    }

    public com.sollavo.core.models.GetInTouchModel getGetInTouchModel() {
        return getInTouchModel;
    }

    /**
     * Reports whether the device declares telephony; without it the SMS and call options are left
     * out. A missing PackageManager or any exception counts as no telephony.
     */
    private boolean isTelephonyManagerEnabled() {
        boolean isEnabled = false;
        try {
            if (context.getPackageManager() == null) {
                return false;
            }

            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                isEnabled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return isEnabled;
    }

    public void setupList () {
        Model model = getModelToParse();
        if (model == null) {
            listener.failedToConfigure();
            return;
        }
        // A plain get-in-touch model is used directly, while a show carries one inside. A model of
        // neither type leaves the field unchanged, which is null on the first call and leads to
        // failure below.
        if (model instanceof com.sollavo.core.models.GetInTouchModel){
            getInTouchModel = (com.sollavo.core.models.GetInTouchModel) model;
        }

        if (model instanceof ShowModel){
            getInTouchModel = ((ShowModel)model).getGetInTouch();
        }

        if (getInTouchModel == null) {
            listener.failedToConfigure();
            return;
        }
        boolean isSMSEnabled;
        // SMS needs both an SMS value and telephony; the call option follows the same rule with
        // the phone value.
        isSMSEnabled = !(getInTouchModel.getSMS() == null || !isTelephonyManagerEnabled());
        // Options are added in call order, so the list always reads SMS, call, tweet, email, with
        // disabled ones simply absent.
        configureItem(ContactType.SMS, R.string.text_us, isSMSEnabled);
        Logger.logD("GetInTouchActivity: configureButtonForShow:" +
                " SMS button is set to be " + (isSMSEnabled ? "ENABLED" : "DISABLED"));

        boolean isCallEnabled;
        isCallEnabled = !(getInTouchModel.getPhone() == null || !isTelephonyManagerEnabled());
        configureItem(ContactType.CALL, R.string.call_the_show, isCallEnabled);
        Logger.logD("GetInTouchActivity: configureButtonForShow:" +
                " CALL button is set to be " + (isCallEnabled ? "ENABLED" : "DISABLED"));

        boolean isTwitterEnabled;
        isTwitterEnabled = getInTouchModel.getTwitter() != null;
        configureItem(ContactType.TWITTER, R.string.tweet_us, isTwitterEnabled);
        Logger.logD("GetInTouchActivity: configureButtonForShow:" +
                " TWEET button is set to be " + (isTwitterEnabled ? "ENABLED" : "DISABLED"));

        boolean isEmailEnabled;
        isEmailEnabled = getInTouchModel.getEmail() != null;
        configureItem(ContactType.EMAIL, R.string.email_us, isEmailEnabled);
        Logger.logD("GetInTouchActivity: configureButtonForShow:" +
                " EMAIL button is set to be " + (isEmailEnabled ? "ENABLED" : "DISABLED"));

        listener.configuredSuccess();
    }

    private void configureItem(ContactType type, int caption, boolean isEnabled) {
        // A disabled option gets no item at all. Items are never removed, so calling setupList
        // again appends a second set.
        if (isEnabled) {
            ContactUsItem item = new ContactUsItem();
            item.setCaption(caption);
            item.setId(type);
            items.add(item);
        }

    }

    /**
     * Must follow setupList, since the adapter is given the items list that setupList fills.
     */
    public void generateAdapter () {
        adapter = new ContactUsAdapter(context, items, this);
        listener.adapterConfigured(adapter);
    }

    @Override
    public void onItemClick(ContactType type) {
        listener.onItemClick(type);
    }

    /**
     * Row data for one option: a caption set from a string resource is resolved to text at once,
     * and the icon is derived from the type in setId.
     */
    public static class ContactUsItem {

        public int getImageSource () {
            return imageSource;
        }
        /**
         * Stays 0 until setId runs.
         */
        private int imageSource;
        private String caption;
        private ContactType id;

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public void setCaption(int caption) {
            this.caption = LocaleUtils.getInstance().getString(caption);
        }

        public ContactType getId() {
            return id;
        }

        public void setId(ContactType id) {
            this.id = id;
            // Each contact type maps to its own drawable; the switch covers every enum constant.
            switch (this.id) {
                case SMS:
                    imageSource = R.drawable.ic_chat_bubble;
                    break;
                case EMAIL:
                    imageSource = R.drawable.ic_email;
                    break;
                case CALL:
                    imageSource = R.drawable.ic_call;
                    break;
                case TWITTER:
                    imageSource = R.drawable.ic_twitter;
                    break;
            }
        }
    }

    public enum ContactType {
        SMS,
        CALL,
        EMAIL,
        TWITTER
    }
}
