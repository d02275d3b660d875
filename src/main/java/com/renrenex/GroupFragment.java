/*
 * Lists the groups stored in the local database in an EasyRecyclerView under a create-group
 * header, with each row drawn by HomeRowViewHolder. onCreateView builds the adapter and header
 * first, and only then does generateData read the rows into chatDataList and the adapter.
 */
package com.renrenex;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class GroupFragment extends Fragment {
    private Handler handler = new Handler();
    private EasyRecyclerView recyclerView;
    private RecyclerArrayAdapter<ChatData> adapter;
    private List<ChatData> chatDataList=new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.group_fragment, container, false);

        recyclerView = rootView.findViewById(R.id.groups_recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // setAdapterWithProgress shows a progress view until the adapter receives data.
        recyclerView.setAdapterWithProgress(adapter = new RecyclerArrayAdapter<ChatData>(getActivity()) {
            @Override
            public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
                return new HomeRowViewHolder(parent);
            }
        });



        // Static header from creategroup_header with nothing to bind; it sits above the group
        // rows.
        adapter.addHeader(new RecyclerArrayAdapter.ItemView() {
            @Override
            public View onCreateView(ViewGroup parent) {
                View headerView = getLayoutInflater().inflate(R.layout.creategroup_header, parent, false);
                return headerView;
            }

            @Override
            public void onBindView(View headerView) {

            }
        });
        generateData();
        return rootView;
    }
    /**
     * Can be called again, because it clears chatDataList and the adapter before refilling them,
     * so rows are not duplicated. It needs the adapter that onCreateView creates.
     */
    public void generateData() {
        MyDatabase db =new MyDatabase(getContext());
        db.open();
        // Columns 0 to 10 of each row map in order onto the ChatData fields, the same mapping
        // IncommingFragment uses.
        Cursor c = db.getGroups("500");
        chatDataList.clear();
        adapter.clear();
        if (c.moveToFirst()) {
            do {

                String uid = c.getString(0);
                String name = c.getString(1);
                String pic = c.getString(2);
                String post = c.getString(3);
                String img = c.getString(4);
                String time = c.getString(5);
                String _id =c.getString(6);
                String keychat = c.getString(7);
                String chat_io = c.getString(8);
                String chat_smsleft = c.getString(9);
                String chat_anonname = c.getString(10);

                ChatData chatData = new ChatData();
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
                chatDataList.add(chatData);

            } while(c.moveToNext());
            // Rows are added in one batch, and only when at least one row exists; with none, the
            // adapter stays empty.
            adapter.addAll(chatDataList);
        }
        c.close();

        db.close();
    }
}
