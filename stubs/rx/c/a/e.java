// Stand-in for the obfuscated reactive library: the callback of c_2.f (create).
package c.a;

public interface e<T> {
    void a(d_2<T> emitter) throws Exception;
}
