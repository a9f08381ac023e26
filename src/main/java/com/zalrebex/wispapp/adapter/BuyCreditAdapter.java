/*
 * Shows a list of billing products in a RecyclerView, with one button per product labelled with
 * its title. onCreateViewHolder inflates a row and wraps its button in a BuyCreditViewHolder.
 * onBindViewHolder looks up the product at the row's position and wires the button so that a click
 * hands that product to the activity's onButtonClick. The adapter holds the product list given to
 * the constructor by reference.
 */
package com.zalrebex.wispapp.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrebex.wispapp.BuyCreditActivity;
import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.billing.utils.BillingProduct;

import java.util.List;

public class BuyCreditAdapter extends RecyclerView.Adapter {
    private BuyCreditActivity activity;
    private List<BillingProduct> items;
    private final LayoutInflater inflater;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        // The cast holds because onCreateViewHolder only ever returns BuyCreditViewHolder
        // instances.
        BuyCreditViewHolder holder = (BuyCreditViewHolder) viewHolder;
        bindHolder(holder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BuyCreditViewHolder holder = inflateHolder(parent, viewType);
        return holder;
    }

    public BuyCreditAdapter(BuyCreditActivity activity, List list) {
        this.activity = activity;
        this.items = list;
        this.inflater = LayoutInflater.from(activity);
    }

    public BuyCreditViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.buy_credit_adapter_item, parent, false);
        BuyCreditViewHolder holder = new BuyCreditViewHolder(view);
        return holder;
    }

    public void bindHolder(BuyCreditViewHolder holder, int pos) {
        // The product is captured as final so the click listener reports the product bound at this
        // position; a recycled holder gets a fresh listener on each bind, replacing the old one.
        final BillingProduct product = items.get(pos);
        holder.buyButton.setText(product.getTitle());
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is ignored when the adapter was built without an activity.
                if(activity != null) {
                    activity.onButtonClick(product);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the list passed to the constructor, which must not be null.
        return this.items.size();
    }

    public class BuyCreditViewHolder extends RecyclerView.ViewHolder {
        public Button buyButton;

        public BuyCreditViewHolder(View itemView) {
            super(itemView);

            buyButton = (Button) itemView.findViewById(R.id.buy_credit_button);
        }
    }
}
