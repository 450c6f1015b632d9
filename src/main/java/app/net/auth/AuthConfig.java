package app.net.auth;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import retrofit2.Retrofit;

/**
 * Holds the token sent as the Authorization header; the context is not stored.
 */
public final class AuthConfig {

    public String token;
    public Retrofit httpClient;

    public AuthConfig(Context context, String str) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(str, "hyt");
        this.token = str;
    }
}
