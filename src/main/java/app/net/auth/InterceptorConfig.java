/*
 * Carries the Context that SignatureInterceptor uses to fetch its signature key, plus a Retrofit
 * field.
 */
package app.net.auth;

import android.content.Context;

import retrofit2.Retrofit;

public final class InterceptorConfig {

    public Retrofit retrofit;
    public Context context;

    public InterceptorConfig(Context context) {
        this.context = context;
    }
}
