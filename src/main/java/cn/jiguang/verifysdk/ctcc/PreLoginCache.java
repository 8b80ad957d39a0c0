/*
 * Single-slot store: get returns what save last stored.
 */
package cn.jiguang.verifysdk.ctcc;

/**
 * Holds a carrier's pre-login result until a login uses it or it is cleared with save(null).
 */
public interface PreLoginCache<T> {

    T get();

    void save(T value);
}
