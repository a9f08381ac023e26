package com.zalrebex.wispapp.screens;

import android.os.Bundle;

import com.zalrebex.wispapp.R;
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
        setContentView(R.layout.group_members_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, new GroupInfoFragment()).commit();
        }
    }
}
