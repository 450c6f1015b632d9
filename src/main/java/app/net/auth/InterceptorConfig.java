package app.net.auth;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import retrofit2.Retrofit;

/**
 * Holds the Context from which the signature interceptor reads its key.
 */
public final class InterceptorConfig {

    public Retrofit cookieJar;
    public Context context;

    public InterceptorConfig(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }
}
