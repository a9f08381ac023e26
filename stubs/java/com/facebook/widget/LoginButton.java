// Stands in for com.facebook.widget.LoginButton of the Facebook SDK 3.x; sign-in is not available, so a click reports an error.
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
    private OnErrorListener onErrorListener;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onErrorListener != null) {
                    onErrorListener.onError(new FacebookException("Facebook sign-in is not available"));
                }
            }
        });
    }

    public void setApplicationId(String applicationId) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(List<String> permissions) {
    }

    /**
     * The callback is dropped in this stub, unlike the SDK's button, which passes it each session
     * state change.
     */
    public void setSessionStatusCallback(Session.StatusCallback callback) {
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public interface OnErrorListener {
        void onError(FacebookException error);
    }
}
