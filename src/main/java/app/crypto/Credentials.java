package app.crypto;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds an iv and key string pair; both fields are final.
 */
public final class Credentials {

    public final String iv;
    public final String key;

    public Credentials(String iv, String key) {
        Intrinsics.checkNotNullParameter(iv, "p_iv");
        Intrinsics.checkNotNullParameter(key, "p_key");
        this.iv = iv;
        this.key = key;
    }
}
