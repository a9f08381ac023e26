/*
 * Shows, for one message, the recipients listed under two status codes, read from storage and
 * grouped under section headers. The message id comes from the host activity's intent.
 * loadStatuses runs the queries on the application executor and posts the built list to the
 * adapter on the main thread. A broadcast receiver, registered in onCreateView and unregistered in
 * onDestroyView, reloads the list whenever a group status change names the same message id.
 */
package com.zalrebex.wispapp.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.adapter.StatusInfoAdapter;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;

import java.util.ArrayList;
import java.util.List;

public class StatusInfoFragment extends Fragment {

    private StatusInfoAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_msg_status_info_layout, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        adapter = new StatusInfoAdapter(getContext());

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The activity extras must exist here. The id is kept in msgId so the receiver can compare
        // against it.
        msgId = getActivity().getIntent().getExtras().getString("com.zalrebex.wispapp.msg_id");

        loadStatuses(msgId);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msgId = intent.getStringExtra("com.zalrebex.wispapp.msg_id");
                // Compares the stored id with the broadcast's, so changes for other messages are
                // ignored; a broadcast without the extra never matches.
                if (StatusInfoFragment.this.msgId.equals(msgId)) {
                    loadStatuses(msgId);
                }
            }
        };
        getActivity().registerReceiver(statusReceiver, new IntentFilter("com.zalrebex.wispapp.GROUP_MSG_STATUS_CHANGE"));
        return view;
    }

    /**
     * Each call fetches both lists fresh and replaces the adapter's items completely. The list for
     * code 3 comes first, then the one for code 2, each preceded by a StatusSection carrying its
     * code. A null or empty list adds neither a header nor rows, so if both are empty the adapter
     * gets an empty list.
     */
    private void loadStatuses(final String msgId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<MessageStatusInfo> readList = WispEngine.getInstance().getStorageService().getSmsInfoList(msgId, 2);
                List<MessageStatusInfo> deliverList = WispEngine.getInstance().getStorageService().getSmsInfoList(msgId, 3);
                final List<Object> items = new ArrayList<>();
                if (deliverList != null && !deliverList.isEmpty()) {
                    items.add(new StatusSection(3));
                    items.addAll(deliverList);
                }
                if (readList != null && !readList.isEmpty()) {
                    items.add(new StatusSection(2));
                    items.addAll(readList);
                }
                // The adapter is updated only on the main looper, because the queries run on an
                // executor thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                    }
                });
            }
        };
        ZangiApplication.getMainExecutorService().execute(runnable);
    }

    private String msgId;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each created view registers one receiver
        // and removes it again.
        getActivity().unregisterReceiver(statusReceiver);
    }

    private BroadcastReceiver statusReceiver = null;

    /**
     * Header marker placed in the mixed item list; it carries only the status code of the rows
     * that follow it.
     */
    public class StatusSection {
        int type;

        public int getType() {
            return type;
        }

        StatusSection(int type) {
            this.type = type;
        }
    }

}
