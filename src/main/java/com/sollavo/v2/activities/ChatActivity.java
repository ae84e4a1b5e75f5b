/*
 * Chat screen driven by ChatActivityPresenter. onCreate leaves at once if Firebase is neither
 * initialized nor configurable; otherwise it wires the message list to the presenter's adapter and
 * opens the connection. The adapter listens only between onStart and onStop. dataLoaded swaps the
 * loading indicator for the list and input and then requests the banner ad. Both back and
 * onDestroy close the connection.
 */
package com.sollavo.v2.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.sollavo.core.push.FirebasePushRegistrar;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.adapter.ChatAdapter;
import com.sollavo.v2.presenters.ChatActivityPresenter;
import com.bralevio.v2.rc.R;

public class ChatActivity extends TrackableActivity implements View.OnClickListener, ChatActivityPresenter.ChatActivityListener {

    private static final String TAG = "ChatActivity";
    /**
     * View containing a send message button and an edit text.
     */
    ViewGroup sendMessage;

    /**
     * Edit text containing user's message.
     */
    EditText message;

    /**
     * Hidden in dataLoaded once the realtime data has arrived.
     */
    ProgressBar loadinIndicator;

    /**
     * List containing all previously send messages.
     */
    RecyclerView listOfMessages;

    LinearLayoutManager mManager;
    /**
     * Presenter for this activity.
     */
    ChatActivityPresenter presenter;

    ViewGroup adParent;

    /**
     * Adapter  containing previous messages.
     */
    ChatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Checks if Firebase is initialised or can be configured.
        if (!FirebasePushRegistrar.getInstance().isInitialized(this) &&
                !FirebasePushRegistrar.getInstance().configureFirebase(this)) {
            finish();
            return;
        }
        adParent = (ViewGroup) findViewById(R.id.chatBannerAdContainer);
        presenter = new ChatActivityPresenter(this);
        sendMessage = (ViewGroup) findViewById(R.id.send_message_container);
        sendMessage.setOnClickListener(this);
        message = (EditText) findViewById(R.id.type_message);
        loadinIndicator = (ProgressBar) findViewById(R.id.database_loading_indicator);
        listOfMessages = (RecyclerView) findViewById(R.id.list_of_messages);
        mManager = new LinearLayoutManager(this);
        listOfMessages.setLayoutManager(mManager);
        adapter = presenter.getAdapter(this);
        listOfMessages.setAdapter(adapter);
        // Each insert scrolls toward the end of the list. Example: with five items and a new one
        // at position 4, item 3 is rebound as well.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mManager.smoothScrollToPosition(listOfMessages, null, adapter.getItemCount());
                // Refresh the previous item when a message is appended at the end.
                if (positionStart == adapter.getItemCount() - 1)
                    adapter.notifyItemChanged(positionStart - 1);
            }
        });
        // Opened only after the adapter is attached, so loaded messages have a list to appear in.
        presenter.openConnection();
    }


    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        setToolbarTitle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start; if no user name exists, the presenter calls userNotExists, which
        // shows the name dialog.
        presenter.checkForUserNamer();
        presenter.updateMessageHint(message);
        // Paired with stopListening in onStop, so the adapter receives updates only while the
        // screen is visible.
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // presenter is null when onCreate finished early for lack of Firebase.
        if (presenter != null) {
            presenter.closeConnection();
        }
    }

    @Override
    protected void setupStationSpinner() {
        super.setupStationSpinner();
        // The base class creates the station spinner, and this screen hides its container.
        spinnerParent.setVisibility(View.GONE);
    }

    protected void setToolbarTitle() {
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.menu_title_chat));
    }

    @Override
    protected boolean showStationSpinner() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The connection is closed here and again in onDestroy, so closeConnection can run twice
        // on one exit.
        presenter.closeConnection();
        super.onBackPressed();

    }

    @Override
    public void userNotExists() {
        presenter.showUserNameDialog(this);
    }

    @Override
    public void userAuthorised(final String userId) {

    }

    @Override
    public void dataLoaded() {

        Logger.logD(TAG + ": Realtime database data loaded");
        // The ad is requested only after the data has loaded.
        loadinIndicator.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        listOfMessages.setVisibility(View.VISIBLE);
        sendMessage.setVisibility(View.VISIBLE);
        presenter.initAdAndRequest(adParent);
    }

    @Override
    public void failedToLoadData() {
        Logger.logD(TAG + ": Realtime database data failed to load");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_message_container) {
            // Empty input sends nothing and leaves the keyboard open.
            if (!TextUtils.isEmpty(message.getText().toString())) {
                final String messageText = message.getText().toString();

                presenter.sendMessage(this, messageText);
                // The text is handed to the presenter before the field is cleared.
                message.setText("");
                //hides keyboard.
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(
                                Activity.INPUT_METHOD_SERVICE);

                inputMethodManager.hideSoftInputFromWindow(
                        message.getWindowToken(), 0);

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so up goes through onBackPressed and closes the connection,
        // while other items are consumed with no action.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }
}
