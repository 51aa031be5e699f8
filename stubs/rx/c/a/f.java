// Stand-in for the obfuscated reactive library: the source type, handed on to RxJava 1.
package c.a;

public interface f<T> {
}
