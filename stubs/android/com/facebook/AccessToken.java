// Stand-in for the Facebook login SDK's AccessToken (a sign-in service that can't be had here):
// only the members the app calls. Nothing signs in to Facebook, so no token is ever cached.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
