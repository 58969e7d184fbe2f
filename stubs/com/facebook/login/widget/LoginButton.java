// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton (Facebook sign-in can't be had here).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A click runs the click listener the app set (android:onClick included), as the SDK's button
 * does, and then the login through LoginManager with the read permissions set.
 */
public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();
    private OnClickListener externalOnClickListener;

    /**
     * Sets no Facebook text or style here, unlike the SDK's button.
     */
    public LoginButton(Context context) {
        super(context);
        configure();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    private void configure() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalOnClickListener != null) {
                    externalOnClickListener.onClick(v);
                }
                // Always logs in here, even with a token set; the SDK's button then offers to log
                // out instead.
                LoginManager.getInstance().logInWithReadPermissions(readPermissions);
            }
        });
    }

    /**
     * Called by View's constructor too, for android:onClick, before this class's fields are
     * initialised; externalOnClickListener has no initialiser, so that listener stays.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        externalOnClickListener = l;
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = Arrays.asList(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }
}
