/*
 * Shows each string of a list as a button in its own RecyclerView row and, on a tap, hands that
 * string to the owning BuyCreditActivity through onButtonClick. Rows are inflated from the
 * buy_credit_adapter_item layout, and the typed onBindViewHolder overload does the binding after
 * the framework overload casts its holder.
 */
package com.zalrebex.wispapp.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrebex.wispapp.BuyCreditActivity;
import com.zalrebex.wispapp.R;

import java.util.List;

public class BuyCreditAdapter2 extends RecyclerView.Adapter {
    private List<String> items;
    private BuyCreditActivity activity;
    private final LayoutInflater inflater;

    public BuyCreditAdapter2(BuyCreditActivity activity, List items) {
        this.activity = activity;
        this.items = items;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override
    public BuyCreditViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.buy_credit_adapter_item, parent, false);
        final BuyCreditViewHolder holder = new BuyCreditViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates BuyCreditViewHolder
        // instances.
        onBindViewHolder((BuyCreditViewHolder)holder, position);
    }

    public void onBindViewHolder(final BuyCreditViewHolder holder, final int position) {
        // Each bind replaces the button's previous listener, so a recycled row reports only the
        // text it was last bound with.
        final String text = items.get(position);
        holder.button.setText(text);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null activity turns the tap into a no-op rather than a failure.
                if (activity != null){
                    activity.onButtonClick(text);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class BuyCreditViewHolder extends RecyclerView.ViewHolder {

        public Button button;

        public BuyCreditViewHolder(View itemView) {
            super(itemView);
            button = (Button)itemView.findViewById(R.id.buy_credit_button);
        }
    }
}
