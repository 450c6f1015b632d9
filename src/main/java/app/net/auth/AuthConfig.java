package app.net.auth;

import android.content.Context;

import m.e.b.a;
import q.o_2;

/**
 * Holds the token sent as the Authorization header; the context is not stored.
 */
public final class AuthConfig {

    public String token;
    public o_2 httpClient;

    public AuthConfig(Context context, String str) {
        a.d(context, "context");
        a.d(str, "hyt");
        this.token = str;
    }
}
