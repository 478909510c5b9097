package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter for chat bubbles. The caller owns the message list and the adapter reads it
 * directly, without copying it.
 */
public class ChatAdapter extends BaseAdapter {

    private final List<ChatMessage> messages;
    private Activity context;

    public ChatAdapter(Activity context, List<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        // A null list shows as empty here, but getItem and add would still fail on it.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public ChatMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when messages are inserted or
        // removed.
        return position;
    }

    /**
     * Does not notify observers; the caller must call notifyDataSetChanged for the row to appear.
     */
    public void add(ChatMessage message) {
        messages.add(message);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as-is, so every field and style below is reset on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false);
        }
        ChatMessage chatMessage = getItem(position);

        // The root of item_chat_message must be a LinearLayout, or this cast fails.
        LinearLayout row = (LinearLayout) convertView;
        LinearLayout bubble = convertView.findViewById(R.id.chat_bubble);
        TextView senderText = convertView.findViewById(R.id.tv_chat_sender);
        TextView messageText = convertView.findViewById(R.id.tv_chat_message);
        TextView timeText = convertView.findViewById(R.id.tv_chat_time);

        senderText.setText(chatMessage.getSender());
        messageText.setText(chatMessage.getMessage());
        timeText.setText(chatMessage.getTime());

        // Comparison is case-insensitive, and a null position counts as left. Gravity and colour
        // are set in both branches so a recycled row never keeps the previous side.
        boolean right = "right".equalsIgnoreCase(chatMessage.getPosition());
        row.setGravity(right ? Gravity.END : Gravity.START);
        bubble.setBackgroundColor(right ? 0xFFDCF8C6 : 0xFFECEFF1);

        return convertView;
    }
}
