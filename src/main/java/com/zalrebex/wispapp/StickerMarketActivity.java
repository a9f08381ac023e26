/*
 * Hosts the sticker market screens in one container and picks which fragment to show from an
 * integer state stored under STICKERS_SCREEN_STATE in MainZangiActivity's static arguments bundle.
 * Callers set that state before starting or re-delivering an intent to this activity. onCreate and
 * onNewIntent both read it and swap the fragment, and the up button reads it again to decide how
 * to leave.
 */
package com.zalrebex.wispapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalrebex.wispapp.screens.sms.AppModeNotifierActivity;
import com.zalrebex.wispapp.screens.stikers.InviteContactFragment;
import com.zalrebex.wispapp.screens.stikers.ShareFreeStickersFragment;
import com.zalrebex.wispapp.screens.stikers.StickerPreviewFragment;
import com.zalrebex.wispapp.screens.stikers.StickerListFragment;
import com.zalrebex.wispapp.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.zangi.core.util.Logger;

public class StickerMarketActivity extends AppModeNotifierActivity {

	/**
	 * These are the values for STICKERS_SCREEN_STATE; an absent key reads as DEFAULT_STATE.
	 */
	public static final int DEFAULT_STATE = 0;
	public static final int STATE_STICKERS_LIST = 1;
	public static final int STATE_STICKERS_SETTINGS = 2;
	public static final int STATE_STICKERS_BUCKET_PREVIEW = 3;
	public static final int STATE_STICKERS_FREE_GET_PREVIEW = 4;
	public static final int STATE_STICKERS_INVITE_FRAGMENT = 5;
	
	private static String TAG = StickerMarketActivity.class.getCanonicalName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "!!!!!onCreate");
		setContentView(R.layout.sticker_market_activity);
		
		// On Lollipop and newer, the separate toolbar shadow view is hidden when the layout has
		// one.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			View shadow = findViewById(R.id.toolbar_shadow);
			if (shadow != null) {
				shadow.setVisibility(View.GONE);
			}
		}
		
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// Up is enabled so the home item reaches onOptionsItemSelected.
		getSupportActionBar().setShowHideAnimationEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		replaceFragment();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The re-delivered intent itself is not read; the fragment is re-chosen from whatever
		// state the caller last wrote to the shared arguments.
		replaceFragment();
	}
	
	/**
	 * Each state replaces the container's fragment under the same tag, so the current one can be
	 * found by TAG. States 0 and 3 both show the sticker pack preview, and state 1 hides the
	 * action bar for the list. A value outside 0 to 5 leaves the current fragment and title
	 * unchanged.
	 */
	public void replaceFragment() {
		switch (MainZangiActivity.getArguments().getInt("com.zalrebex.wispapp.STICKERS_SCREEN_STATE", DEFAULT_STATE)) {
		    case DEFAULT_STATE: {
		    	getSupportActionBar().show();
		    	getSupportActionBar().setTitle(R.string.sticker_pac);
		    	StickerPreviewFragment stickerPreviewFragment = new StickerPreviewFragment();
		    	getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerPreviewFragment, TAG).commit();
		        break;
		    }
		    case STATE_STICKERS_LIST: {
		    	getSupportActionBar().hide();
		    	StickerListFragment stickerListFragment = new StickerListFragment();
		    	getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerListFragment, TAG).commit();
		        break;
		    }
		    case STATE_STICKERS_SETTINGS: {
		    	startActivity(new Intent(this, DragNDropListActivity.class));
		    	finish();
		        break;
		    }
		    case STATE_STICKERS_BUCKET_PREVIEW: {
		    	getSupportActionBar().show();
		    	getSupportActionBar().setTitle(R.string.sticker_pac);
		    	StickerPreviewFragment stickerPreviewFragment = new StickerPreviewFragment();
		    	getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, stickerPreviewFragment, TAG).commit();
		        break;
		    }
		    case STATE_STICKERS_FREE_GET_PREVIEW: {
		    	getSupportActionBar().show();
		    	getSupportActionBar().setTitle(R.string.get_free_title);
		    	ShareFreeStickersFragment shareFreeStickersFragment = new ShareFreeStickersFragment();
		    	getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, shareFreeStickersFragment, TAG).commit();
		        break;
		    }
		    case STATE_STICKERS_INVITE_FRAGMENT: {
		    	getSupportActionBar().show();
		    	getSupportActionBar().setTitle(R.string.select_contact);
		    	InviteContactFragment inviteContactFragment = new InviteContactFragment();
		    	getSupportFragmentManager().beginTransaction().replace(R.id.sticker_market_activity_layout, inviteContactFragment, TAG).commit();
		        break;
		    }
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case android.R.id.home: {
		    	// Up follows the state: settings finishes the activity outright, the list does
		    	// nothing, and every other state goes through onBackPressed. The item is still
		    	// passed to super afterwards.
		    	switch (MainZangiActivity.getArguments().getInt("com.zalrebex.wispapp.STICKERS_SCREEN_STATE", DEFAULT_STATE)) {
		    	    case DEFAULT_STATE: {
		    		    onBackPressed();
		    		    break;
		    	    }
		    	    case STATE_STICKERS_LIST: {
		    		    break;
		    	    }
		    	    case STATE_STICKERS_SETTINGS: {
		    		    finish();
		    		    break;
		    	    }
		    	    case STATE_STICKERS_BUCKET_PREVIEW: {
		    		    onBackPressed();
		    		    break;
		    	    }
		    	    case STATE_STICKERS_FREE_GET_PREVIEW: {
		    		    onBackPressed();
		    		    break;
		    	    }
		    	    case STATE_STICKERS_INVITE_FRAGMENT: {
		    		    onBackPressed();
		    		    break;
		    	    }
		    	}
		        break;
		    }
		}
        return super.onOptionsItemSelected(item);
    }
}
