/*
 * Fragment that shows a web desk layout with a single scan-code row, which opens
 * CaptureCameraActivity. The constructor builds two public file paths under StorageFacade.appDir,
 * a text file name and its gzip name; within this class they are only stored.
 */
package com.zalrebex.wispapp.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.screens.BaseActionFragment;
import com.zalrebex.wispapp.screens.CaptureCameraActivity;
import com.zalrebex.zangi.core.audio.StorageFacade;

public class WebDescScreen extends BaseActionFragment
{

    public WebDescScreen()
    {
        // The paths are built when the fragment is constructed, so they use whatever
        // StorageFacade.appDir holds at that moment.
        wcUserDataPath = (new StringBuilder()).append(StorageFacade.appDir).append("/wcuserdata.txt").toString();
        wcUserDataGzPath = (new StringBuilder()).append(StorageFacade.appDir).append("/wcuserdata.txt.gz").toString();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.web_desk_layout, container, false);
        ((RelativeLayout)view.findViewById(R.id.scan_code_container)).setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                // Starts the camera activity with no extras and does not ask for a result.
                Intent intent = new Intent(getActivity(), CaptureCameraActivity.class);
                startActivity(intent);
            }

        });
        return view;
    }

    public void onResume()
    {
        super.onResume();
    }

    public String wcUserDataPath;
    public String wcUserDataGzPath;
}
