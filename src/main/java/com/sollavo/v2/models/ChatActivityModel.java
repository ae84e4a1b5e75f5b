/*
 * Backs a station chat screen with Firebase Realtime Database. Each station's messages live under
 * a child node named by the current station ID, which is read from SollavoDataStore on every call
 * rather than kept, so a station change moves reads and writes to another room. The constructor
 * reads that node once and tells the presenter's listener whether it loaded. sendMessage pushes
 * messages built from the stored user name and avatar, and removeItemsWithTime deletes old ones by
 * their time field. The user identity lives in PreferenceSettings, and ad settings come from the
 * client features.
 */
package com.sollavo.v2.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.ChatActivityPresenter;
import com.bralevio.v2.rc.R;

import java.util.Random;

/**
 * Model for chat
 */
public class ChatActivityModel {

    /**
     * Root reference of the default database; every room path is built as a child of it.
     */
    private DatabaseReference mFirebaseDatabase;
    private ChatActivityPresenter.ChatActivityListener listener;

    public ChatActivityModel(final ChatActivityPresenter.ChatActivityListener listener) {
        this.listener = listener;
        mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();
        // A single-value read fires once and then detaches, so dataLoaded or failedToLoadData is
        // called at most once per model.
        mFirebaseDatabase.child(SollavoDataStore.getInstance().getCurrentStationId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                listener.dataLoaded();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                listener.failedToLoadData();
            }
        });
    }

    public String getMessageHint(){
        return LocaleUtils.getInstance().getString(R.string.app_message_title);
    }

    /**
     * True only for a non-null, non-empty stored name; updateName is what stores one.
     */
    public boolean isUserNameExists() {
        return !TextUtils.isEmpty(PreferenceSettings.getInstance().getUserName());
    }

    public String getUserName() {
        return PreferenceSettings.getInstance().getUserName();
    }

    public String getUserAvatar() {
        return PreferenceSettings.getInstance().getUserLogo();
    }

    /**
     * Send message to the current database data
     * @param context context
     * @param message message
     */
    public void sendMessage (Context context, String message) {

        ChatMessage chatMessage = new ChatMessage(message, getUserName(), getUserAvatar());

        String roomName = SollavoDataStore.getInstance().getCurrentStationId();
        // push() adds a child under a generated key, so messages never overwrite each other. The
        // result is only logged; the presenter hears nothing of success or failure.
        mFirebaseDatabase.child(roomName)
                .push()
                .setValue(chatMessage, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(
                            @Nullable DatabaseError databaseError,
                            @NonNull DatabaseReference databaseReference) {
                        if (databaseError != null) {
                            Log.d("MainActivityModel", databaseError.getMessage());
                        } else {

                            Log.d("MainActivityModel", "Message sent successful");
                        }
                    }
                });

    }

    public DatabaseReference getFirebaseDatabase() {
        return mFirebaseDatabase;
    }

    /**
     * Same room path that sendMessage writes to, for callers that attach their own listeners.
     */
    public DatabaseReference getFirebaseDatabaseWithRoom() {
        String roomName = SollavoDataStore.getInstance().getCurrentStationId();
        return mFirebaseDatabase.child(roomName);
    }

    public void closeDbConnection () {
        // goOffline and goOnline act on the app-wide default database instance, so every
        // reference, not just this room, pauses or resumes syncing.
        FirebaseDatabase.getInstance().goOffline();
    }

    public void openDbConnection () {
        FirebaseDatabase.getInstance().goOnline();
    }

    public void updateName(String name) {
        Random r = new Random();
        // Appends an underscore and a number from 1 to 100, e.g. "Ann" becomes "Ann_42", so the
        // stored name differs from what was typed.
        String user = name + "_" + String.valueOf((r.nextInt(100) + 1));

        PreferenceSettings.getInstance().setUserName(user);

        // An avatar is only assigned when none is stored, so an existing one survives a rename.
        if (TextUtils.isEmpty(PreferenceSettings.getInstance().getUserLogo())) {
            r.nextInt(7);
            PreferenceSettings.getInstance().setUserLogo("default_avatar");
        }
    }

    public void removeItemsWithTime(long timestamp) {
        String roomName = SollavoDataStore.getInstance().getCurrentStationId();
        // Selects messages whose time child is at most timestamp. A single-value read fires once
        // and then detaches, so matching messages are deleted once per call.
        mFirebaseDatabase.child(roomName).orderByChild("time").endAt(timestamp)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            for (DataSnapshot messageSnapshot : dataSnapshot.getChildren())
                            {
                                messageSnapshot.getRef().removeValue();
                            }
                        }

                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.e("MainActivityModel", "Error found");
                    }
                });
    }

    public String getAdUnitId() {
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        if (model != null && model.getFeatureAds() != null) {
            return model.getFeatureAds().getBannerAd();
        }
        // Empty string when the client features or their ad section are missing.
        return "";
    }

    public boolean isGoogleAd() {
        ClientFeaturesModel model = SollavoDataStore.getInstance().getClientFeatures();
        if (model != null && model.getFeatureAds() != null) {
            // Exact, case-sensitive match; any other network value yields false, while missing
            // features yield true.
            return TextUtils.equals(model.getFeatureAds().getAdNetwork(), "adMob");
        }
        return true;
    }
}
