/*
 * Adds an Authorization header to each outgoing request, with a value derived by hashing a
 * signature key fetched through the config's context. It then forwards the rebuilt request down
 * the chain. The key is fetched and hashed again on every request.
 */
package app.net.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class SignatureInterceptor implements Interceptor {

    public final InterceptorConfig config;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Headers.Builder newBuilder = request.headers().newBuilder();

        String data = new SignatureKeyProvider().getSignatureKey(config.context);
        String md5 = null;
        // lowercase hex MD5 of the signature key, empty if MD5 is unavailable
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(data.getBytes(StandardCharsets.UTF_8));

            byte[] digest = instance.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for (byte b : digest) {
                // Masking with 255 maps a signed byte to 0–255, so -1 becomes ff rather than
                // ffffffff.
                String hex = Integer.toHexString(b & 255);
                // Single-digit values get a leading zero, so 10 becomes 0a. Each of the 16 digest
                // bytes yields two characters, 32 in all.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                stringBuffer.append(hex);
            }
            md5 = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5 = "";
        }

        // add the header
        newBuilder.add("Authorization", md5);

        Headers headers = newBuilder.build();
        Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.headers(headers);
        Request newRequest = requestBuilder.build();

        return chain.proceed(newRequest);
    }

    public SignatureInterceptor(InterceptorConfig config) {
        this.config = config;
    }
}
