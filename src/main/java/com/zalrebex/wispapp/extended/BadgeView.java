package com.zalrebex.wispapp.extended;

import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.util.DisplayUtils;

/**
 * A small count label placed on the top end corner of one tab's custom view.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, TabLayout tabLayout, int tabIndex) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        setMinWidth(DisplayUtils.dpToPx(18));
        setPadding(DisplayUtils.dpToPx(4), 0, DisplayUtils.dpToPx(4), 0);
        setBackgroundResource(R.drawable.badge_background);
        setVisibility(View.GONE);
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        if (tab != null && tab.getCustomView() instanceof ViewGroup) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    DisplayUtils.dpToPx(18), Gravity.TOP | Gravity.END);
            ((ViewGroup) tab.getCustomView()).addView(this, params);
        }
    }

    /**
     * Makes the badge visible, playing in and then out.
     */
    public void show(Animation in, final Animation out) {
        setVisibility(View.VISIBLE);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startAnimation(out);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(in);
    }

    public void hide() {
        clearAnimation();
        setVisibility(View.GONE);
    }
}
