/*
 * RecyclerView adapter that binds each ContactData into a list_row view: name, the number with a
 * "+" prefix, the chat key in a text view, and a 55dp round profile picture. Tapping the picture
 * opens AboutActivity with the number and chat key. The list is kept by reference, so changes the
 * caller makes show after a notify.
 */
package com.renrenex;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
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

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.MyViewHolder>{
    private List<ContactData> contactList = new ArrayList<>();
    private String name;
    /**
     * Caches the row's views; a row click records that row's name in the adapter.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView phoneNo;
        public TextView contactName;
        public ImageView profile_thumb;
        public TextView chatkeyTV;
        public MyViewHolder(View itemView) {
            super(itemView);
            phoneNo = itemView.findViewById(R.id.status_message);
            contactName = itemView.findViewById(R.id.profile_name);
            profile_thumb = itemView.findViewById(R.id.profile_thumb);
            chatkeyTV = itemView.findViewById(R.id.key);


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            name = contactName.getText().toString();

        }
    }
    public FriendListAdapter(List<ContactData> contactList)
    {

        this.contactList = contactList;

    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final ContactData data = contactList.get(position);
        // The "+" prefix is stripped again when the row's number is read back in ContactsActivity.
        holder.phoneNo.setText("+" + data.getPhoneNumber());
        holder.contactName.setText(data.getContactName());
        // Puts the chat key in the row, where addToGroup reads it.
        holder.chatkeyTV.setText(data.getChat_key());
        float dp = Anon.getStaticAppContext().getResources().getDisplayMetrics().density;
        // Converts 55dp to pixels, rounding: density 2.0 gives 110.5, cast to 110.
        int pixels = (int) ((55*dp) + 0.5f);
        // The picture is only requested when the contact has a dp value. DiskCacheStrategy.NONE
        // means it is fetched again rather than read from disk cache.
        if(data.getDp().length() > 0) {
            Glide.with(Anon.getStaticAppContext()).load("http://messenger-api.example/anon/ftp/?id=" + data.getPhoneNumber()).apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_gray_profile).diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.profile_thumb);
        }
        holder.profile_thumb.setLayoutParams(new LinearLayout.LayoutParams(pixels,pixels));
        holder.profile_thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(Anon.getStaticAppContext(),AboutActivity.class);
                profileIntent.putExtra("id",data.getPhoneNumber());
                profileIntent.putExtra("chatkey",data.getChat_key());
                // The activity is started from the application context rather than an Activity,
                // which requires FLAG_ACTIVITY_NEW_TASK.
                profileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Anon.getStaticAppContext().startActivity(profileIntent);
            }
        });
        // Rows whose selected flag is the string "true" get the underline colour as background.
        if(data.getSelected().equals("true")){
            holder.itemView.setBackgroundColor(ContextCompat.getColor(Anon.getStaticAppContext(), R.color.underline_color));
        }

    }
    @Override
    public int getItemCount() {
        return contactList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, and RecyclerView reuses holders only within a
        // type, so rows are never recycled across positions.
        return position;
    }

}
