package app.net.auth;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.security.SecurityHelper;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the Authorization header to the hex MD5 of the signature key read from config.context, then
 * forwards the rebuilt request.
 */
public final class SignatureInterceptor implements Interceptor {

    public final InterceptorConfig config;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Interceptor.Chain realChain = chain;
        Request request = realChain.request();
        Intrinsics.checkNotNullExpressionValue(request, "chain.request()");
        Headers.Builder newBuilder = request.headers().newBuilder();

        new SecurityHelper();
        String data = new SignatureKeyProvider().getSignatureKey(config.context);
        Intrinsics.checkNotNullParameter(data, "data");
        String md5 = null;
        // lowercase hex MD5 of the signature key, empty if MD5 is unavailable
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            Charset charset = kotlin.text.Charsets.UTF_8;
            byte[] bytes = data.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
            instance.update(bytes);

            byte[] digest = instance.digest();
            StringBuffer stringBuffer = new StringBuffer();
            Intrinsics.checkNotNullExpressionValue(digest, "messageDigest");
            for (byte b : digest) {
                StringBuilder sb = new StringBuilder();
                sb.append("");
                // Masking with 255 maps the signed byte to 0..255, so -1 gives "ff" rather than
                // "ffffffff".
                int i = b & 255;
                sb.append(Integer.toHexString(i));
                String sb2 = sb.toString();
                // Left-pads single digits, e.g. 10 gives "a" then "0a", so 16 digest bytes always
                // make 32 characters.
                while (sb2.length() < 2) {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append('0');
                    sb3.append(sb2);
                    sb2 = sb3.toString();
                }
                stringBuffer.append(sb2);
            }
            md5 = stringBuffer.toString();
            Intrinsics.checkNotNullExpressionValue(md5, "hexString.toString()");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The request is still sent, with an empty Authorization value.
            md5 = "";
        }

        // add the header
        newBuilder.add("Authorization", md5);

        Headers headers = newBuilder.build();
        // The name/value list is copied into a fresh header builder that replaces the request's
        // headers.
        Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.headers(headers);
        Request request3 = requestBuilder.build();

        Intrinsics.checkNotNullExpressionValue(request3, "request.newBuilder().headers(headers).build()");
        return realChain.proceed(request3);
    }

    public SignatureInterceptor(InterceptorConfig config) {
        this.config = config;
    }
}
