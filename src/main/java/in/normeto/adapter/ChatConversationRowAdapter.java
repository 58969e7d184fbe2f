/*
 * Binds a conversation's messages to list rows and reuses recycled rows through a ViewHolder.
 * Every bind sets the text, the side and colour, and the alpha anew, so nothing carries over from
 * the message a recycled row last showed. Messages enter through add(message, isLastSent), which
 * notes just-sent ones in lastSentMessages before appending them. They are appended to the list
 * that ArrayAdapter and getView share.
 */
package in.normeto.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.util.ChatMessageUtil;

import java.util.ArrayList;

/**
 * The bubbles of one conversation. A received message sits on the left in grey, a message the
 * user sent on the right in blue, each with its time underneath. A row added as the last sent
 * message is drawn faded until the list is rebuilt from the stored messages.
 */
public class ChatConversationRowAdapter extends ArrayAdapter<ChatMessageUtil> {
    private final Context context;
    private final ArrayList<ChatMessageUtil> chatMessages;
    /**
     * Messages added as just sent, not yet confirmed by the server.
     */
    private final ArrayList<ChatMessageUtil> lastSentMessages = new ArrayList<ChatMessageUtil>();

    public ChatConversationRowAdapter(Context context, ArrayList<ChatMessageUtil> chatMessages) {
        // The same list is passed to ArrayAdapter, so ArrayAdapter.add appends to chatMessages and
        // getView reads the new rows from it.
        super(context, R.layout.adapter_chat_conversation_row, chatMessages);
        this.context = context;
        this.chatMessages = chatMessages;
    }

    /**
     * Appends a message at the bottom. isLastSent marks a message the user has just sent.
     */
    public void add(ChatMessageUtil message, boolean isLastSent) {
        // The message is noted before the append, which notifies the list, so the row is already
        // faded whenever it is first drawn.
        if (isLastSent) {
            lastSentMessages.add(message);
        }
        add(message);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Rows are recycled, and only a freshly inflated row gets a new holder.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_chat_conversation_row, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.chatRow = (LinearLayout) rowView.findViewById(R.id.chatRow);
            viewHolder.chatBubble = (LinearLayout) rowView.findViewById(R.id.chatBubble);
            viewHolder.chatMessage = (TextView) rowView.findViewById(R.id.chatMessage);
            viewHolder.chatTime = (TextView) rowView.findViewById(R.id.chatTime);
            rowView.setTag(viewHolder);
        }

        // By this point every row, new or recycled, carries its holder as its tag.
        ViewHolder holder = (ViewHolder) rowView.getTag();
        ChatMessageUtil chatMessage = chatMessages.get(position);

        holder.chatMessage.setText(chatMessage.getMessage());
        holder.chatTime.setText(chatMessage.getDate());

        // Received messages on the left, sent ones on the right
        if (chatMessage.isReceiver()) {
            // Each branch sets the gravity of both the row and the bubble, because a recycled row
            // may have shown the other side.
            holder.chatRow.setGravity(Gravity.LEFT);
            holder.chatBubble.setGravity(Gravity.LEFT);
            holder.chatBubble.setBackgroundColor(Color.parseColor("#EEEEEE"));
        } else {
            holder.chatRow.setGravity(Gravity.RIGHT);
            holder.chatBubble.setGravity(Gravity.RIGHT);
            holder.chatBubble.setBackgroundColor(Color.parseColor("#D4E9F7"));
        }

        // Every bind sets the alpha, so a recycled row does not keep a faded look
        holder.chatBubble.setAlpha(lastSentMessages.contains(chatMessage) ? 0.5f : 1f);

        return rowView;
    }

    /**
     * Holds the row's views, so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        LinearLayout chatRow;
        LinearLayout chatBubble;
        TextView chatMessage;
        TextView chatTime;
    }
}
