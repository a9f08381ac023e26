package com.zalrebex.wispapp.screens;

import android.os.Bundle;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.wispapp.screens.sms.groupinfo.GroupInfoFragment;

/**
 * Hosts GroupInfoFragment for a new group or for the group chat whose header was tapped; the
 * fragment reads the chosen numbers or the group's conversation from this activity's intent.
 */
public class GroupMembersActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, new GroupInfoFragment()).commit();
        }
    }
}
