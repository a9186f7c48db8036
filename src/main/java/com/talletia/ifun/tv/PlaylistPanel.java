/*
 * Fills a RecyclerView with the cached audio or video casts, labels each row with the last path
 * segment of its summary, and moves focus to the row of the cast now playing. Choosing a row hides
 * the panel's container and posts a HistoryEvent with that message; the player reacts to the
 * event, not to the panel.
 */
package com.talletia.ifun.tv;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.talletia.ifun.R;
import com.talletia.ifun.bus.event.HistoryEvent;
import com.talletia.ifun.im.MessageCache;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The player's play list: the loaded casts of the same type ("video" or "audio"). OK posts a
 * HistoryEvent, which makes the player switch to that cast, and hides the panel.
 */
public class PlaylistPanel {

    public PlaylistPanel(final Context context, final RecyclerView listView, YWMessage current,
                         boolean isTribe, String senderId, String type) {
        // Only "audio" selects the audio list; any other type, "video" included, gives the video
        // list.
        final List<YWMessage> list = type.equals("audio") ? MessageCache.getInstance().getAudioMessages()
                : MessageCache.getInstance().getVideoMessages();
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView text = new TextView(context);
                text.setTextColor(Color.WHITE);
                text.setFocusable(true);
                text.setBackgroundResource(R.drawable.header_selector);
                text.setPadding(20, 10, 20, 10);
                return new RecyclerView.ViewHolder(text) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final YWMessage message = list.get(position);
                String name = message.getMessageBody().getSummary();
                ((TextView) holder.itemView).setText(name == null ? "" : name.substring(name.lastIndexOf('/') + 1));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((View) listView.getParent()).setVisibility(View.GONE);
                        EventBus.getDefault().post(new HistoryEvent(message));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        });
        // This is -1 when the current cast is not in the list; then no scroll happens and row 0
        // gets the focus below.
        final int index = list.indexOf(current);
        if (index >= 0) {
            listView.scrollToPosition(index);
        }
        // Focuses the list itself at once so D-pad keys reach the panel even before its rows
        // exist.
        listView.requestFocus();
        // The rows exist once the list is laid out: the current song's row takes the focus then.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // The row is null if that position has not been laid out; then focus stays on the
                // list.
                RecyclerView.ViewHolder row = listView.findViewHolderForAdapterPosition(Math.max(index, 0));
                if (row != null) row.itemView.requestFocus();
            }
        });
    }
}
