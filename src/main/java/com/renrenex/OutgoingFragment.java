/*
 * Builds the outgoing chats list. It reads outgoing message rows from MyDatabase into ChatData
 * objects, closes the cursor and database, then gives the list to a MainActivityAdapter on a
 * vertical RecyclerView. The list is filled each time the view is created, so database changes
 * appear only when the view is rebuilt.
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

public class OutgoingFragment extends Fragment {

    /**
     * This field outlives view recreation of the fragment, which is why it is cleared before
     * reloading.
     */
    private List<ChatData> chatList = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_outgoing, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_outgoing);

        // Without clearing, a recreated view would append the same rows again and show every chat
        // twice.
        chatList.clear();
        MyDatabase dbHelper = new MyDatabase(getContext());
        dbHelper.open();
        Cursor cursor=dbHelper.getOutgoingMessages("500");
        if (cursor.moveToFirst()){
            do{
                // Columns are read by index, so this 0–10 order must match the column order
                // returned by the outgoing query.
                String id=cursor.getString(0);
                String name=cursor.getString(1);
                String pic=cursor.getString(2);
                String post=cursor.getString(3);
                String img=cursor.getString(4);
                String time=cursor.getString(5);
                String _id=cursor.getString(6);
                String keychat=cursor.getString(7);
                String io=cursor.getString(8);
                String smsleft=cursor.getString(9);
                String anon_name=cursor.getString(10);
                ChatData data=new ChatData();
                data.setId(id);
                data.setName(name);
                data.setPic(pic);
                data.setPost(post);
                data.setImg(img);
                data.setTime(time);
                data.set_id(_id);
                data.setKeychat(keychat);
                data.setChat_io(io);
                data.setChat_smsleft(smsleft);
                data.setChat_anonname(anon_name);
                chatList.add(data);
            }while(cursor.moveToNext());
        }
        // The cursor and database are closed before the adapter is created, and the adapter works
        // only from the copied ChatData values.
        cursor.close();
        dbHelper.close();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        MainActivityAdapter mainActivityAdapter=new MainActivityAdapter(chatList,getContext());
        recyclerView.setAdapter(mainActivityAdapter);

        return rootView;
    }
}
