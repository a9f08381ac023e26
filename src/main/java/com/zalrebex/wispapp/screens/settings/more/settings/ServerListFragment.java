/*
 * Lists a fixed set of server hosts. Picking one stores it as the engine's host setting and
 * restarts the engine. The list is rebuilt in array order on each onCreateView, so a clicked
 * position indexes servers directly.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.adapter.ServersListAdapter;
import com.zalrebex.wispapp.model.ServerItem;
import com.zalrebex.wispapp.screens.BaseActionFragment;

import java.util.ArrayList;

public class ServerListFragment extends  BaseActionFragment{
    private final static String TAG = ScreenTabMore.class.getCanonicalName();
    /**
     * Holds the items in the same order as the adapter's contents, which the click handler relies
     * on when it indexes by position.
     */
    private ArrayList<ServerItem> servers;
    private ServersListAdapter serversAdapter;
    private ListView serverList;
    /**
     * Only keeps the last item built by the loop.
     */
    private ServerItem server;

    public ServerListFragment() {
        setScreenTag(TAG);
        setCurrentScreen(BaseActionFragment.ScreenType.ABOUT_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.server_list_fragment, container, false);
        serverList = (ListView) root.findViewById(R.id.server_list);

        serversAdapter = new ServersListAdapter(getActivity());
        serverList.setAdapter(serversAdapter);

        servers = new ArrayList<ServerItem>();
        String[] serversItems = {"127.0.0.1","192.168.0.135","media1.example",
                "media2.example","media3.example","media4.example","media5.example",
                "media6.example","203.0.113.1","203.0.113.2","203.0.113.3","203.0.113.4","203.0.113.5",
                "203.0.113.6","203.0.113.7","relay0.example","relay.example",
                "relay1.example","relay2.example","relay3.example",
                "relay4.example","relay5.example","relay6.example",
                "relay7.example","relay8.example","relay9.example" ,
                "media7.example","relay10.example"};

        for (String str:serversItems) {
            server = new ServerItem();
            server.setAddress(str);
            servers.add(server);
        }

        // The adapter gets the full list once, and it is refreshed right after.
        serversAdapter.update(servers);
        serversAdapter.notifyDataSetChanged();

        // Store the picked host and restart the engine so it connects there
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host is written before the stop and start, so the restarted engine can read
                // the new value.
                getPreferences().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", servers.get(position).getAddress(), true);
                WispEngine.getInstance().stop();
                WispEngine.getInstance().start();
                goBack();
            }
        });
        return root;
    }

}
