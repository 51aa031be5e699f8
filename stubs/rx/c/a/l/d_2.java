// Stand-in for the obfuscated reactive library: a consumer.
package c.a.l;

public interface d_2<T> {
    void a(T t) throws Exception;
}
