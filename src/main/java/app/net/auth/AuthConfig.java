/*
 * Holds the token given at construction, plus a Retrofit field that starts as null.
 */
package app.net.auth;

import android.content.Context;

import retrofit2.Retrofit;

public final class AuthConfig {

    public String token;
    public Retrofit retrofit;

    public AuthConfig(Context context, String token) {
        this.token = token;
    }
}
