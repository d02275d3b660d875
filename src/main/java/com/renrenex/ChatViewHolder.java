/*
 * Binds one chat message to a bubble layout in an EasyRecyclerView list. The constructor looks up
 * the name, text and time views once, and setData fills them for each item. Messages whose chat_io
 * is "1" align to the start with the incoming balloon, and all others align to the end with the
 * outgoing one. A long press on the bubble offers to copy its text.
 */
package com.renrenex;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.vanniktech.emoji.EmojiTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatViewHolder extends BaseViewHolder<ChatData> {
    private TextView realName, timeTextView;
    private EmojiTextView chatText;


    public ChatViewHolder(ViewGroup parent) {
        super(parent, R.layout.chat_bubble);
        realName = $(R.id.realname);
        chatText = $(R.id.chatText);
        timeTextView = $(R.id.timeago);

        // Caps bubble width at 70% of the parent's width at creation time; for example, a 1080px
        // parent gives 756px. Later parent size changes are not applied.
        chatText.setMaxWidth(parent.getWidth() * 70 / 100);
    }

    @Override
    public void setData(final ChatData chat) {
        Log.i("ViewHolder", "position" + getDataPosition());
        // The contact_replace_string resource is compiled as a regex for detection, while replace
        // below removes it as literal text. When it matches, the sender's contact name, looked up
        // from the message id, is shown above the bubble.
        String pattern = getContext().getString(R.string.contact_replace_string);

        // Create a Pattern object
        Pattern r = Pattern.compile(pattern);
        // Now create matcher object.
        Matcher m = r.matcher(chat.getPost());
        if (m.find()) {
            realName.setText(ExtraClass.getContName(getContext(), chat.getId()) + " :");
            realName.setVisibility(View.VISIBLE);
        } else {
            realName.setVisibility(View.GONE);
        }


        chatText.setText(chat.getPost().replace(getContext().getString(R.string.contact_replace_string), ""));
        timeTextView.setText(chat.getTime());

        // Padding values are raw pixels, not dp.
        timeTextView.setPadding(30, 0, 30, 0);

        // One params object is shared by the text, name and time views, so all three take the same
        // gravity.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (chat.getChat_io().equals("1")) {
            chatText.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.balloon_incoming_normal));
            layoutParams.gravity = Gravity.START;
            chatText.setLayoutParams(layoutParams);
            chatText.setPadding(45, 15, 25, 15);
            realName.setLayoutParams(layoutParams);
            realName.setPadding(20, 0, 20, 5);
            timeTextView.setLayoutParams(layoutParams);
        } else {
            chatText.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.balloon_outgoing_normal));
            layoutParams.gravity = Gravity.END;
            chatText.setLayoutParams(layoutParams);
            chatText.setPadding(25, 15, 45, 15);
            realName.setLayoutParams(layoutParams);
            realName.setPadding(20, 0, 20, 5);
            timeTextView.setLayoutParams(layoutParams);
        }

        // The listener is set again on every bind so the copy reads the text of the view actually
        // pressed.
        chatText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChatViewHolder.this.getContext());
                alertDialog.setItems(new CharSequence[]{"Copy Message Text"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the only item, the copy action.
                        if (which == 0) {
                            ClipboardManager clipboard = (ClipboardManager) ChatViewHolder.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("simple text", ((EmojiTextView) view).getText().toString());
                            clipboard.setPrimaryClip(clip);
                            ExtraClass.makeToast("Text copied", ChatViewHolder.this.getContext());
                        }
                    }
                });

                alertDialog.show();
                return true;
            }
        });
    }
}
