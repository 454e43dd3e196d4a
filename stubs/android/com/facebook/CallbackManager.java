// Stand-in for the Facebook login SDK's CallbackManager (a sign-in service that can't be had here):
// it takes the activity results the SDK would read; none ever comes from Facebook.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
