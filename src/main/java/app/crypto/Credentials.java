package app.crypto;

import m.e.b.a;

/**
 * Holds an iv and key string pair; both fields are final.
 */
public final class Credentials {

    public final String iv;
    public final String key;

    public Credentials(String iv, String key) {
        a.d(iv, "p_iv");
        a.d(key, "p_key");
        this.iv = iv;
        this.key = key;
    }
}
