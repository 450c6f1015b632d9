package app.net.auth;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import app.security.SecurityHelper;
import m.e.b.a;
import n.d0;
import n.i0.g.f;
import n.r;
import n.t;
import n.z;

/**
 * Sets the Authorization header to the hex MD5 of the signature key read from config.context, then
 * forwards the rebuilt request.
 */
public final class SignatureInterceptor implements t {

    public final InterceptorConfig config;

    @Override
    public d0 a(t.a chain) throws IOException {
        f realChain = (f) chain;
        z request = realChain.f;
        a.c(request, "chain.request()");
        r.a newBuilder = request.c_3.c();

        new SecurityHelper();
        String data = new SignatureKeyProvider().getSignatureKey(config.context);
        a.d(data, "data");
        String md5 = null;
        // lowercase hex MD5 of the signature key, empty if MD5 is unavailable
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            Charset charset = m.h.a.a_4;
            byte[] bytes = data.getBytes(charset);
            a.c(bytes, "(this as java.lang.String).getBytes(charset)");
            instance.update(bytes);

            byte[] digest = instance.digest();
            StringBuffer stringBuffer = new StringBuffer();
            a.c(digest, "messageDigest");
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
            a.c(md5, "hexString.toString()");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The request is still sent, with an empty Authorization value.
            md5 = "";
        }

        // add the header
        newBuilder.c("Authorization", md5);

        List<String> list = newBuilder.a_4;
        list.add("Authorization");
        list.add(md5.trim());

        List list2 = newBuilder.a_4;
        // The name/value list is copied into a fresh header builder that replaces the request's
        // headers.
        String[] strArr = (String[]) list2.toArray(new String[list2.size()]);
        z.a requestBuilder = new z.a(request);
        r.a headers = new r.a();
        Collections.addAll(headers.a_4, strArr);
        requestBuilder.c = headers;
        z request3 = requestBuilder.a();

        a.c(request3, "request.newBuilder().headers(headers).build()");
        return realChain.b(request3, realChain.b, realChain.c, realChain.d);
    }

    public SignatureInterceptor(InterceptorConfig config) {
        this.config = config;
    }
}
