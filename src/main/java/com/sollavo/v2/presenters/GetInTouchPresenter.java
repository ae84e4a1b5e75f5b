/*
 * Relays events between GetInTouchModel and the screen. The constructor registers this presenter
 * as the model's listener, and setupContactList and setupAdapter start work in the model. The
 * model's results come back through the overridden callbacks, which pass them on unchanged to
 * GetInTouchListener. Item clicks are first reported to analytics, then routed by contact type to
 * the matching listener method with the model's contact data.
 */
package com.sollavo.v2.presenters;

import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.adapter.ContactUsAdapter;
import com.sollavo.v2.models.GetInTouchModel;

public class GetInTouchPresenter implements GetInTouchModel.GetInTouchModelListener {

    public interface GetInTouchListener {
        void OnConfigured();

        void failedToConfigure();

        void adapterConfigured(ContactUsAdapter adapter);

        /**
         * These four take the core GetInTouchModel data class, not the v2 model of the same name
         * that this presenter holds.
         */
        void onCallClicked(com.sollavo.core.models.GetInTouchModel model);

        void onSmsClicked(com.sollavo.core.models.GetInTouchModel model);

        void onEmailClicked(com.sollavo.core.models.GetInTouchModel model);

        void onTwitterClicked(com.sollavo.core.models.GetInTouchModel model);
    }

    private GetInTouchModel model;
    private GetInTouchListener listener;

    public GetInTouchPresenter(GetInTouchModel model, GetInTouchListener listener) {
        this.model = model;
        this.model.setListener(this);

        this.listener = listener;
    }

    public void setupContactList() {
        model.setupList();
    }

    public void setupAdapter() {
        model.generateAdapter();
    }

    @Override
    public void configuredSuccess() {
        listener.OnConfigured();
    }

    @Override
    public void failedToConfigure() {
        listener.failedToConfigure();
    }

    @Override
    public void adapterConfigured(ContactUsAdapter adapter) {
        listener.adapterConfigured(adapter);
    }

    @Override
    public void onItemClick(GetInTouchModel.ContactType contactType) {
        AnalyticsHelper.reportGetInTouchByType(contactType);

        // A contact type not listed here is still reported to analytics above but reaches no
        // listener method.
        switch (contactType) {
            case SMS:
                listener.onSmsClicked(model.getGetInTouchModel());
                break;

            case EMAIL:
                listener.onEmailClicked(model.getGetInTouchModel());
                break;

            case CALL:
                listener.onCallClicked(model.getGetInTouchModel());
                break;

            case TWITTER:
                listener.onTwitterClicked(model.getGetInTouchModel());
                break;
        }

    }
}
