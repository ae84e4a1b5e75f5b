/*
 * Shows Firebase-backed chat messages in a list and styles each row by who sent it and by its
 * neighbours. For each position, getItemViewType compares the message's user with the stored user
 * name to pick the sender or the other-user type, and onCreateViewHolder turns that type into a
 * layout and holder. When a row is bound, the holder reads the messages just before and just after
 * it to choose the bubble background, the avatar visibility and the name visibility. It then fills
 * in the text, the user and the time formatted as hours:minutes.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatAdapter extends FirebaseRecyclerAdapter<ChatMessage, ChatAdapter.MessageViewHolder> {

    /**
     * These two values are the only view types: getItemViewType returns them and
     * onCreateViewHolder maps them to the two message layouts.
     */
    private static final int WORLD_IDENTIFIER = 1;
    private static final int SENDER_IDENTIFIER = 0;

    public ChatAdapter(@NonNull FirebaseRecyclerOptions<ChatMessage> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull ChatMessage model) {
        holder.onBind(model, position);
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The same test picks the layout and tells the holder which side it is on, so the holder
        // never needs to check the user again.
        boolean isSender = viewType == SENDER_IDENTIFIER;
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == SENDER_IDENTIFIER ? R.layout.my_message_layout : R.layout.message_layout, null, false);
        return new MessageViewHolder(view, isSender);
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage chatMessage = getItem(position);
        // TextUtils.equals treats two nulls as equal, so a message with no user matches a missing
        // stored name and counts as sent by this user.
        if (TextUtils.equals(PreferenceSettings.getInstance().getUserName(), chatMessage.getUser())) {
            return SENDER_IDENTIFIER;
        } else {
            return WORLD_IDENTIFIER;
        }
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView message;
        TextView userName;
        ViewGroup textHolder;
        TextView time;
        ImageView avatar;
        boolean isSender;

        MessageViewHolder(View view, boolean isSender) {
            super(view);
            message = view.findViewById(R.id.message_text);
            userName = view.findViewById(R.id.user_name);
            time = view.findViewById(R.id.message_time);
            avatar = view.findViewById(R.id.avatar);
            textHolder = view.findViewById(R.id.textHolder);
            this.isSender = isSender;
        }

        void onBind(ChatMessage message, int position) {
            // Neighbours come from the adapter's live snapshot, so a row's look depends on where
            // it sits, not only on its own message.
            ChatMessage nextMessage = position + 1 < getItemCount() ? getItem(position + 1) : null;
            ChatMessage previewMessage = position - 1 >= 0 ? getItem(position - 1) : null;
            // The last message in a run from one user, or the very last message, gets the "final"
            // bubble and a visible avatar. Example: if B sends three messages in a row, only the
            // third one gets the final bubble.
            if (nextMessage == null || !TextUtils.equals(message.getUser(), nextMessage.getUser())) {
                textHolder.setBackgroundResource(isSender ? R.drawable.bubble_background_sender_final : R.drawable.bubble_background_final);
                avatar.setVisibility(View.VISIBLE);
            } else {
                textHolder.setBackgroundResource(isSender ? R.drawable.bubble_background_sender : R.drawable.bubble_background);
                // Inside a run, the sender's own avatar is hidden. Another user's avatar shows
                // here only at position 0, and the block below overrides this for every other
                // position.
                avatar.setVisibility(isSender ? View.INVISIBLE : previewMessage == null ? View.VISIBLE : View.INVISIBLE);
            }

            // With a previous message present, the avatar shows only for other users and only on
            // the last message of their run. The name shows only on the first message of another
            // user's run. Example: B at positions 3, 4 and 5 after A at 2 gives the name at 3 and
            // the avatar at 5.
            if (previewMessage != null) {
                boolean isNextMessageSender = nextMessage != null && TextUtils.equals(message.getUser(), nextMessage.getUser());
                if (TextUtils.equals(message.getUser(), previewMessage.getUser())) {
                    avatar.setVisibility(isSender ? View.INVISIBLE : isNextMessageSender ? View.INVISIBLE : View.VISIBLE);
                    userName.setVisibility(View.GONE);
                } else {
                    userName.setVisibility(isSender ? View.GONE : View.VISIBLE);
                    avatar.setVisibility(isSender ? View.INVISIBLE : isNextMessageSender ? View.INVISIBLE : View.VISIBLE);
                }
            } else {
                userName.setVisibility(isSender ? View.GONE : View.VISIBLE);
            }
            this.message.setText(message.getMessage());
            userName.setText(message.getUser());

            // Formats the epoch-millisecond time with the device locale, so 14:05 appears the same
            // way in any timezone-adjusted locale.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date resultDate = new Date(message.getTime());

            time.setText(sdf.format(resultDate));
            // Every row gets the same default avatar image, whatever the user.
            avatar.setImageResource(R.drawable.default_avatar);
        }

        private Drawable findDrawableByName(Context context, String imageName) {
            Resources resources = context.getResources();
            final int resourceId = resources.getIdentifier(imageName, "drawable",
                    context.getPackageName());
            return resources.getDrawable(resourceId);
        }
    }
}
