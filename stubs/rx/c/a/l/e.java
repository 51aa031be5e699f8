// Stand-in for the obfuscated reactive library: a function.
package c.a.l;

public interface e<T, R> {
    R a(T t) throws Exception;
}
