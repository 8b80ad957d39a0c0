/*
 * Single volatile slot: a save on one thread is seen by later gets.
 */
package cn.jiguang.verifysdk.ctcc;

public class DefaultPreLoginCache<T> implements PreLoginCache<T> {

    private volatile T value;

    @Override
    public T get() {
        return value;
    }

    @Override
    public void save(T value) {
        this.value = value;
    }
}
