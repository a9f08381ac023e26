package com.zalrebex.wispapp.screens;

import android.os.Bundle;

import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.wispapp.screens.sms.groupinfo.GroupInfoFragment;

/**
 * Hosts GroupInfoFragment for a new group; the fragment reads the chosen numbers from this
 * activity's intent.
 */
public class GroupMembersActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new GroupInfoFragment()).commit();
        }
    }
}
