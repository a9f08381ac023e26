/*
 * A bottom-sheet dialog that shows a caller-supplied adapter as a list under a title, dismisses
 * itself when a row is tapped, and reports the tapped position to a listener. Title, adapter and
 * divider flag are stored by setters and applied when the view is built, so setAdapter and
 * setTitle must be called before the sheet is shown; setDividerVisible can also be called
 * afterwards.
 */
package com.zalrebex.wispapp.screens.contactinfo;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.callbacks.BottomSheetCallback;

public class CallTypeBottomSheet extends BottomSheetDialogFragment {

    private BottomSheetCallback listener;
    private BaseAdapter adapter;
    private String  title;
    private TextView titleView;
    private View dividerView;
    /**
     * Remembered so the choice survives until onCreateView, when the title and divider views
     * exist.
     */
    private boolean dividerVisible;

    public void setListener(BottomSheetCallback listener) {
        this.listener = listener;
    }

    public BottomSheetCallback getListener() {
        return listener;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bottom_sheet_layout,container, false);
        titleView = (TextView) root.findViewById(R.id.contact_name);
        dividerView = root.findViewById(R.id.divider_line);
        titleView.setText(title);
        updateDividerVisibility(dividerVisible);
        ListView listView = (ListView) root.findViewById(R.id.call_type_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet closes before the callback runs, and with no listener a tap just
                // closes it.
                dismiss();
                if(getListener() != null){
                    getListener().onItemSelected(position);
                }
            }
        });
        return root;
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
        updateDividerVisibility(dividerVisible);

    }

    /**
     * The one flag toggles both the title and the divider line; before onCreateView titleView is
     * null, so this does nothing and the stored flag is applied later.
     */
    private void updateDividerVisibility(boolean dividerVisible){
        if(titleView != null){
            if(dividerVisible){
                titleView.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            }else {
                titleView.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
        }
    }
}
