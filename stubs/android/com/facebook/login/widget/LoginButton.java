// Stand-in for the Facebook login SDK's LoginButton (a sign-in service that can't be had here):
// a plain button; setPermissions and registerCallback keep nothing, and it never reaches Facebook.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    }
}
