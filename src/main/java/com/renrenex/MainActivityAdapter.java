/*
 * Binds chat rows into a RecyclerView list. Each row shows a name, status text, relative time, a
 * remaining-count label and a circular profile picture loaded through Glide. Binding makes three
 * checks in order: the chat direction flag, the remaining count and a stored reveal preference.
 * Any one of them can switch on loading the real picture. Tapping the thumbnail opens
 * AboutActivity for that id and chat key, and tapping elsewhere on the row opens ChatActivity with
 * the key text written into the row during binding.
 */
package com.renrenex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivityAdapter extends RecyclerView.Adapter<MainActivityAdapter.MyViewHolder> {
    /**
     * Context from the caller, used to load font assets and to start ChatActivity from a row tap.
     */
    Context context;
    /**
     * The constructor replaces this empty list with the caller's list, so the row count and
     * contents follow whatever that list holds.
     */
    private List<ChatData> chatList = new ArrayList<>();

    public MainActivityAdapter(List<ChatData> chatList,Context mContext) {
        this.chatList = chatList;
        context = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_listview, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final ChatData data = chatList.get(position);
        float density =  Anon.getStaticAppContext().getResources().getDisplayMetrics().density;
        // Converts 55dp to pixels with rounding: at density 2.0 this gives 110.5, which the int
        // cast truncates to 110.
        int widthInPixel = (int)(55f * density + 0.5f);
        holder.profile_thumb.setLayoutParams(new LinearLayout.LayoutParams(widthInPixel, widthInPixel));
        holder.profile_thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vi) {
                // The activity is started from the application context rather than an Activity,
                // which is why FLAG_ACTIVITY_NEW_TASK is set below.
                Intent intent = new Intent(Anon.getStaticAppContext(), AboutActivity.class);
                intent.putExtra("id", data.getId());
                intent.putExtra("chatkey", data.getKeychat());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Anon.getStaticAppContext().startActivity(intent);
            }
        });
        // The font is loaded from assets again on every bind.
        Typeface font_roboto_medium = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Medium.ttf");
        holder.nameTV.setTypeface(font_roboto_medium);
        boolean dpToShow=false;
        // Direction "0" shows the real name and enables the real picture when a pic value exists.
        // Any other value shows the anonymous name and draws the anon icon, which a later picture
        // load can still replace.
        if (data.getChat_io().equals("0")) {
            holder.nameTV.setText(data.getName());
            if (data.getPic().length() > 0) {
                dpToShow = true;
            }
        } else {
            holder.nameTV.setText(data.getChat_anonname());
            Glide.with(Anon.getStaticAppContext())
                   .load(R.mipmap.ic_anon_dp)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_anon_dp))
                   .into(holder.profile_thumb);
        }
        holder.statusTV.setText(data.getPost());
        holder.timeTV.setText(ExtraClass.timeAgo(data.getTime()));
        // An empty count is shown as blank and a positive count as its number. Zero or a negative
        // count clears the label and enables the real picture if a pic value exists. A non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        if (data.getChat_smsleft().isEmpty() || Integer.valueOf(data.getChat_smsleft())>0) {
            holder.smsleftTV.setText(data.getChat_smsleft());
        } else {
            holder.smsleftTV.setText("");
            if (data.getPic().length() > 0) {
                dpToShow = true;
            }
        }
        // a revealed chat always shows the real profile picture
        String reveal=ExtraClass.getStringPref("rev"+data.getKeychat(),Anon.getStaticAppContext(),Context.MODE_PRIVATE);
        if(reveal.equals("rev")){
            dpToShow = true;
        }
        // Disk caching is off, so each bind fetches the picture again. When dpToShow stays false,
        // this bind makes no picture request for a direction-"0" row.
        if (dpToShow)
            Glide.with(Anon.getStaticAppContext())
                    .load("http://anon.example/anon/ftp/?id=" + data.getId())
                    .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_gray_profile).diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(holder.profile_thumb);

        holder.idTV.setText(data.getId());
        // The row click reads this key text back to choose which chat to open.
        holder.keyTV.setText(data.getKeychat());
        holder.anon_nameTV.setText(data.getChat_anonname());
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    /**
     * Holds the view lookups for one row and handles taps on the whole row.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView idTV;
        TextView keyTV;
        ImageView profile_thumb;
        TextView nameTV;
        TextView anon_nameTV;
        TextView smsleftTV;
        EmojiTextView statusTV;
        TextView timeTV;
        public MyViewHolder(View itemView) {
            super(itemView);
            idTV = itemView.findViewById(R.id.id);
            keyTV = itemView.findViewById(R.id.key);
            anon_nameTV = itemView.findViewById(R.id.anon_name);
            profile_thumb = itemView.findViewById(R.id.profile_thumb);
            nameTV = itemView.findViewById(R.id.profile_name);
            statusTV = itemView.findViewById(R.id.status_message);
            timeTV = itemView.findViewById(R.id.chat_time);
            smsleftTV = itemView.findViewById(R.id.smsLeft);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The key comes from keyTV, so this opens whichever chat was last bound into this
            // holder.
            Intent chatIntent=new Intent(context, ChatActivity.class);
            chatIntent.putExtra("chatkey",keyTV.getText().toString());
            context.startActivity(chatIntent);
        }
    }

    @Override
    public long getItemId(int i) {
        // The stable id is simply the position.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is only reused for
        // the same position.
        return position;
    }

}
