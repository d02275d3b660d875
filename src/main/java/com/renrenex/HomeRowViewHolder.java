/*
 * Binds one ChatData to a list row showing the name, last message, relative time, a count or
 * label, and a picture. Which name and picture appear depends on chat_io, the message-count field
 * and a stored "rev" preference for the chat key. A tap opens ChatActivity with the row's chat key
 * passed as "groupid".
 */
package com.renrenex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.vanniktech.emoji.EmojiTextView;

public class HomeRowViewHolder extends BaseViewHolder<ChatData> implements View.OnClickListener {

    /**
     * $() looks views up in the row. These field initializers run after the super constructor has
     * inflated home_listview, so the lookups find the views.
     */
    TextView idTV = $(R.id.id);
    TextView keyTV = $(R.id.key);
    TextView anon_nameTV = $(R.id.anon_name);
    ImageView profile_thumb=$(R.id.profile_thumb);
    TextView nameTV=$(R.id.profile_name);
    EmojiTextView  statusTV=$(R.id.status_message);
    TextView timeTV=$(R.id.chat_time);
    TextView smsleftTV=$(R.id.smsLeft);

    public HomeRowViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_listview);
        $(R.id.parentHomeRowId).setOnClickListener(this);
    }
    @Override
    public void setData(ChatData data) {
        float scale = Anon.getStaticAppContext().getResources().getDisplayMetrics().density;
        // Converts 55 dp to pixels with rounding: at density 3.0, 55*3+0.5 = 165.5, which
        // truncates to 165 px.
        int pixels = (int) (55 * scale + 0.5f);
        profile_thumb.setLayoutParams(new LinearLayout.LayoutParams(pixels, pixels));
        Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(), "font/Roboto-Medium.ttf");

        nameTV.setTypeface(custom_font);
        boolean dpToShow=false;
        // chat_io "3" shows the anonymous-name field with the group icon. "0" shows the real name
        // and allows the picture if one is stored. Any other value shows the anonymous name with
        // the anon icon.
        if(data.getChat_io().equals("3")){
            nameTV.setText(data.getChat_anonname());

            Glide.with(Anon.getStaticAppContext())
                    .load(R.mipmap.ic_group_icon)
                    .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_group_icon))
                    .into(profile_thumb);

        }
        else if(data.getChat_io().equals("0")) {
            nameTV.setText(data.getName());
            if(data.getPic().length()>0){
                dpToShow=true;
            }


        }
        else {
            nameTV.setText(data.getChat_anonname());


                Glide.with(Anon.getStaticAppContext())
                        .load(R.mipmap.ic_anon_dp)
                        .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_anon_dp))
                        .into(profile_thumb);


        }
        statusTV.setText(data.getPost().replace(getContext().getString(R.string.contact_replace_string), ""));
        timeTV.setText(ExtraClass.timeAgo(data.getTime()));
        // A non-empty count shows "group" for chat_io "3" and the number if it is above zero;
        // otherwise it blanks the label and allows the picture. For example, chat_io "1", count
        // "0" and a stored pic replace the anon icon with the member picture.
        if(!data.getChat_smsleft().isEmpty()){
            if(data.getChat_io().equals("3")){
                smsleftTV.setText("group");
            }
            else if(Integer.valueOf(data.getChat_smsleft())>0){
                smsleftTV.setText(data.getChat_smsleft());
            }
            else{
                smsleftTV.setText("");
                if(data.getPic().length()>0){
                    dpToShow=true;
                }
            }
        }
        // A stored "rev" value for this chat key also allows the picture, whatever chat_io is.
        String checkRev=ExtraClass.getStringPref("rev"+data.getKeychat(),Anon.getStaticAppContext(),Context.MODE_PRIVATE);
        if(checkRev.equals("rev")){
            dpToShow=true;
        }
        // Loaded last, so it replaces any icon set above; disk caching is off, so a changed
        // picture is fetched again.
        if(dpToShow){

            Glide.with(Anon.getStaticAppContext()).load("http://messenger-api.example/anon/ftp/?id="+data.getId())
                    .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_gray_profile).diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(profile_thumb);

        }
        // These fields keep the id, key and nickname on the row; onClick reads the key back from
        // keyTV.
        idTV.setText(data.getId());
        keyTV.setText(data.getKeychat());
        anon_nameTV.setText(data.getChat_anonname());



    }

    @Override
    public void onClick(View view) {
        Intent chatIntent = new Intent(getContext(), ChatActivity.class);
        // The chat key set in setData travels under the "groupid" extra.
        chatIntent.putExtra("groupid", keyTV.getText().toString());
        getContext().startActivity(chatIntent);
    }
}
