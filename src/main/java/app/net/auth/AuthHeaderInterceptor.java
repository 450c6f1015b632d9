package app.net.auth;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import m.e.b.a;
import n.d0;
import n.i0.g.f;
import n.r;
import n.t;
import n.z;

/**
 * Puts authConfig.token in an Authorization header on each request through this chain, then
 * forwards the rebuilt request.
 */
public final class AuthHeaderInterceptor implements t {

    public final AuthConfig authConfig;

    @Override
    public d0 a(t.a aVar) throws IOException {
        f realChain = (f) aVar;
        z request = realChain.f;
        a.c(request, "chain.request()");
        r.a newBuilder = request.c_3.c();

        newBuilder.a("Authorization", authConfig.token);

        List list = newBuilder.a_4;
        // Header names and values are copied into a new header set that replaces the request's
        // original headers.
        String[] strArr = (String[]) list.toArray(new String[list.size()]);
        z.a requestBuilder = new z.a(request);
        r.a headers = new r.a();
        Collections.addAll(headers.a_4, strArr);
        requestBuilder.c = headers;
        z request3 = requestBuilder.a();

        a.c(request3, "request.newBuilder().headers(headers).build()");
        return realChain.b(request3, realChain.b, realChain.c, realChain.d);
    }

    public AuthHeaderInterceptor(AuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
