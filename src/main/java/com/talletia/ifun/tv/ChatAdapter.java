/*
 * Builds each cell in code as a focusable vertical layout with a thumbnail above a single-line
 * label, and binds it to one message of the shared list it was given. A click opens the message in
 * the browser, video or music screen by its type, passing the sender id and whether it is a tribe,
 * or in edit mode deletes it through the IM layer and redraws. Toggling edit mode redraws every
 * cell so each label gains or loses its delete prefix.
 */
package com.talletia.ifun.tv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.talletia.ifun.R;
import com.talletia.ifun.im.ImMessages;
import com.talletia.util.CommonUtils;

import java.util.List;

/**
 * The casts of one contact or tribe on the TV: photos as thumbnails, video and audio by name.
 * OK opens the cast; in edit mode (Menu) OK deletes it.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {
    private final Context context;
    private final String userId;
    private final boolean isTribe;
    private final List<YWMessage> messages;
    private boolean editMode;

    public ChatAdapter(Context context, String userId, boolean isTribe, List<YWMessage> messages) {
        this.context = context;
        this.userId = userId;
        this.isTribe = isTribe;
        this.messages = messages;
    }

    public void toggleEditMode() {
        editMode = !editMode;
        notifyDataSetChanged();
    }

    public void release() {
        // Clears the image loader's singleton memory cache, so decoded images held for other
        // screens are dropped too.
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public long getItemId(int position) {
        // Based on the message's hashCode, so ids follow the message object rather than its
        // position.
        return messages.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setFocusable(true);
        layout.setBackgroundResource(R.drawable.header_selector);
        // Each cell is 240 pixels tall and fills the width; the image takes the height left over
        // after the label through weight 1.
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setSingleLine(true);
        layout.addView(text);
        return new Holder(layout, image, text);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final YWMessage message = messages.get(position);
        String type = CommonUtils.getMessageType(message);
        String name = message.getMessageBody().getSummary();
        // The label is the last path segment of the summary: a/b/clip.mp4 shows clip.mp4, a
        // summary without a slash shows whole, and a null summary falls back to the type.
        holder.text.setText((editMode ? "[删除] " : "") + (name == null ? type : name.substring(name.lastIndexOf('/') + 1)));
        if (type.equals("image")) {
            ImageLoader.getInstance().displayImage(CommonUtils.getImageUrl(message), holder.image);
        } else {
            // Recycled cells would otherwise keep the previous thumbnail.
            holder.image.setImageDrawable(null);
        }
        // A fresh listener is bound on each bind so it captures this cell's current message and
        // reads editMode at click time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    // the IM delete takes the message out of this shared list too
                    if (isTribe) {
                        ImMessages.deleteTribeMessage(userId, message);
                    } else {
                        ImMessages.deleteContactMessage(userId, message);
                    }
                    notifyDataSetChanged();
                } else {
                    open(message);
                }
            }
        });
    }

    private void open(YWMessage message) {
        String type = CommonUtils.getMessageType(message);
        // Any other type maps to no screen, and the click then does nothing.
        Class<?> screen = type.equals("image") ? BrowseImageActivity.class
                : type.equals("video") ? VideoPlayActivity.class
                : type.equals("audio") ? MusicPlayActivity.class : null;
        if (screen != null) {
            context.startActivity(new Intent(context, screen).putExtra("message", message)
                    .putExtra("senderid", userId).putExtra("istribe", isTribe));
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;

        Holder(View itemView, ImageView image, TextView text) {
            super(itemView);
            this.image = image;
            this.text = text;
        }
    }
}
