/*
 * Sits between a chat screen and ChatActivityModel, which is handed the same listener so it can
 * report back directly. The screen calls checkForUserNamer to learn whether a name is stored and
 * shows the name dialog if not. It gets a ChatAdapter fed by a Firebase query on the model's room
 * reference, with the parser turning each snapshot into a ChatMessage. openConnection and
 * closeConnection bracket the model's database connection, and closeConnection also tears down
 * whichever banner initAdAndRequest created.
 */
package com.sollavo.v2.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.models.ChatActivityModel;
import com.bralevio.v2.rc.R;

public class ChatActivityPresenter {

    /**
     * Callbacks for the screen; this class calls only userAuthorised and userNotExists, while the
     * model gets the same listener through the constructor.
     */
    public interface ChatActivityListener {
        void userAuthorised(String name);

        void userNotExists();

        void dataLoaded();

        void failedToLoadData();
    }

    private ChatActivityModel model;

    /**
     * initAdAndRequest sets only one of the two banner fields, chosen by the model's isGoogleAd
     * flag, and clearAd checks both.
     */
    private com.facebook.ads.AdView facebookBannerAd;
    private AdView chatBannerAd;

    /**
     * Kept in a field so the button handler can find the name input inside the dialog's inflated
     * view.
     */
    private AlertDialog nameDialog;
    private ChatActivityListener listener;

    /**
     * A plain flag that the screen sets and reads; nothing else in this class changes it.
     */
    private boolean loginHasBeenOpened = false;

    public ChatActivityPresenter(ChatActivityListener listener) {
        model = new ChatActivityModel(listener);
        this.listener = listener;
    }

    /**
     * A stored name is reported through userAuthorised and the method returns early, so
     * userNotExists is called only when no name exists.
     */
    public void checkForUserNamer() {

        if (model.isUserNameExists()) {
            listener.userAuthorised(model.getUserName());
            return;
        }

        listener.userNotExists();
    }


    public void updateMessageHint(EditText messageText) {
        messageText.setHint(model.getMessageHint());
    }

    public boolean isLoginHasBeenOpened() {
        return loginHasBeenOpened;
    }

    public void setLoginHasBeenOpened(boolean loginHasBeenOpened) {
        this.loginHasBeenOpened = loginHasBeenOpened;
    }

    public void sendMessage(Context context, String message) {
        model.sendMessage(context, message);
    }


    /**
     * Copies the snapshot key into the message id so each item carries its database key; a
     * snapshot that maps to null is returned as null without the id step.
     */
    private SnapshotParser<ChatMessage> getParser() {
        return new SnapshotParser<ChatMessage>() {
            @NonNull
            @Override
            public ChatMessage parseSnapshot(DataSnapshot snapshot) {
                ChatMessage chatMessage = snapshot.getValue(ChatMessage.class);
                if (chatMessage != null) {
                    chatMessage.setId(snapshot.getKey());
                }
                return chatMessage;
            }
        };
    }

    /**
     * No lifecycle owner is set, so under FirebaseUI the adapter built from these options starts
     * and stops listening only when its caller tells it to.
     */
    private FirebaseRecyclerOptions<ChatMessage> getOptions() {
        return new FirebaseRecyclerOptions.Builder<ChatMessage>()
                .setQuery(model.getFirebaseDatabaseWithRoom(), getParser())
                .build();
    }

    /**
     * Closes the database side, then detaches and destroys any banner, so a later initAdAndRequest
     * starts from empty ad fields.
     */
    public void closeConnection() {
        model.closeDbConnection();
        clearAd();
    }

    public void openConnection() {
        model.openDbConnection();
    }

    /**
     * The click handler reads nameDialog, which show below assigns before any click can arrive;
     * setCancelable(false) stops back-press and outside-touch dismissal.
     */
    public void showUserNameDialog(final Context ctx) {

        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {

                // When the field is found, the typed name goes to the model, the keyboard is
                // hidden using the field's window token, and the dialog is dismissed.
                TextInputEditText userNameText = (TextInputEditText) nameDialog.findViewById(R.id.user_name);
                if (userNameText != null) {
                    model.updateName(userNameText.getText().toString());
                    InputMethodManager inputMethodManager = (InputMethodManager) ctx
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputMethodManager.hideSoftInputFromWindow(userNameText.getWindowToken(), 0);
                    dialogInterface.dismiss();
                }
            }
        };

        nameDialog = new AlertDialog.Builder(ctx)
                .setView(R.layout.user_name_dialog_layout)
                .setTitle(LocaleUtils.getInstance().getString(R.string.enter_user_name))
                .setPositiveButton(LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button), o)
                .setCancelable(false)
                .show();
    }

    /**
     * Each call builds a new adapter over freshly built options.
     */
    public ChatAdapter getAdapter(Context context) {
        return new ChatAdapter(getOptions());
    }

    /**
     * Passes the cutoff straight to the model's removeItemsWithTime, which decides the comparison.
     */
    public void removeItemsLessThan(long expirationDate) {
        model.removeItemsWithTime(expirationDate);
    }

    /**
     * Returns null when the model has no ad unit id, so callers must check before adding the view;
     * otherwise isGoogleAd picks a Google BANNER AdView or a Facebook view of height 50.
     */
    private View getAdView(Context context) {

        String adUnitId = model.getAdUnitId();

        if (!TextUtils.isEmpty(adUnitId)) {
            if (model.isGoogleAd()) {
                AdView banner = new AdView(context);
                banner.setAdSize(AdSize.BANNER);
                banner.setAdUnitId(model.getAdUnitId());
                return banner;
            } else {
                return new com.facebook.ads.AdView(context,
                        adUnitId,
                        com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            }
        }

        return null;
    }

    /**
     * The casts below depend on getAdView using the same isGoogleAd branch, so the returned view
     * type matches the field it is stored in. Without an ad unit id, nothing is added or loaded.
     */
    public void initAdAndRequest(ViewGroup container) {
        if (model.isGoogleAd()) {
            chatBannerAd = (AdView) getAdView(container.getContext());
            if (chatBannerAd != null) {
                container.addView(chatBannerAd);

                AdRequest adRequest = new AdRequest.Builder().build();
                chatBannerAd.loadAd(adRequest);
            }

        } else {
            facebookBannerAd = (com.facebook.ads.AdView) getAdView(container.getContext());

            if (facebookBannerAd != null) {
                container.addView(facebookBannerAd);
                facebookBannerAd.loadAd();
            }

        }
    }

    /**
     * Each banner is removed from whatever parent group holds it, destroyed, and then nulled, so a
     * second call does nothing.
     */
    private void clearAd() {
        if (facebookBannerAd != null) {
            if (facebookBannerAd.getParent() instanceof ViewGroup) {
                ((ViewGroup) facebookBannerAd.getParent()).removeView(facebookBannerAd);
            }
            facebookBannerAd.destroy();
            facebookBannerAd = null;
        }

        if (chatBannerAd != null) {
            if (chatBannerAd.getParent() instanceof ViewGroup) {
                ((ViewGroup) chatBannerAd.getParent()).removeView(chatBannerAd);
            }
            chatBannerAd.destroy();
            chatBannerAd = null;
        }
    }
}
