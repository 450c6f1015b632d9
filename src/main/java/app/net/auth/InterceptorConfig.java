package app.net.auth;

import android.content.Context;

import m.e.b.a;
import q.o_2;

/**
 * Holds the Context from which the signature interceptor reads its key.
 */
public final class InterceptorConfig {

    public o_2 cookieJar;
    public Context context;

    public InterceptorConfig(Context context) {
        a.d(context, "context");
        this.context = context;
    }
}
