/*
 * OkHttp interceptor that copies each outgoing request with an Authorization header holding the
 * token from the shared AuthConfig. It then passes the copy down the chain.
 */
package app.net.auth;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class AuthHeaderInterceptor implements Interceptor {

    public final AuthConfig authConfig;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Headers.Builder newBuilder = request.headers().newBuilder();

        // The token is read per request, so changing authConfig.token affects later calls. add
        // leaves any existing Authorization header in place.
        newBuilder.add("Authorization", authConfig.token);

        Headers headers = newBuilder.build();
        Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.headers(headers);
        Request newRequest = requestBuilder.build();

        return chain.proceed(newRequest);
    }

    public AuthHeaderInterceptor(AuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
