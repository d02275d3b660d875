/*
 * Reads the incoming-message rows from the local database each time the view is created and shows
 * them in a RecyclerView through MainActivityAdapter.
 */
package com.renrenex;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class IncommingFragment extends Fragment {
    private RecyclerView recyclerView;
    private List<ChatData> chatList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_incoming, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_incoming);
        // chatList is a field that outlives the view, so it is cleared before each refill; without
        // this, a recreated view would list every row twice.
        chatList.clear();
        MyDatabase db=new MyDatabase(getContext());
        db.open();
        // Columns 0 to 10 of each row go, in order, into one ChatData, the same mapping
        // GroupFragment uses.
        Cursor c=db.getIncomingMessages("500");
        if(c.moveToFirst()){
            do {

                String uid=c.getString(0);
                String name=c.getString(1);
                String pic=c.getString(2);
                String post=c.getString(3);
                String img=c.getString(4);
                String time=c.getString(5);
                String _id=c.getString(6);
                String keychat=c.getString(7);
                String chat_io=c.getString(8);
                String chat_smsleft=c.getString(9);
                String chat_anonname=c.getString(10);

                ChatData chatData=new ChatData();
                chatData.setId(uid);
                chatData.setName(name);
                chatData.setPic(pic);
                chatData.setPost(post);
                chatData.setImg(img);
                chatData.setTime(time);
                chatData.set_id(_id);
                chatData.setKeychat(keychat);
                chatData.setChat_io(chat_io);
                chatData.setChat_smsleft(chat_smsleft);
                chatData.setChat_anonname(chat_anonname);
                chatList.add(chatData);

            } while(c.moveToNext());
        }
        c.close();
        db.close();


        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the filled list once, so later database changes appear only when the
        // view is created again.
        recyclerView.setAdapter(new MainActivityAdapter(chatList, getContext()));

        return rootView;
    }

}
