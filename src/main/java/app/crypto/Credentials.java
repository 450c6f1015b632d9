/*
 * Holds an iv string and a key string, both fixed at construction.
 */
package app.crypto;

public final class Credentials {

    public final String iv;
    public final String key;

    public Credentials(String iv, String key) {
        this.iv = iv;
        this.key = key;
    }
}
