// Stand-in for the obfuscated reactive library: the emitter, over an RxJava 1 Subscriber.
package c.a;

import rx.Subscriber;

public class d_2<T> {
    private final Subscriber<? super T> subscriber;

    d_2(Subscriber<? super T> subscriber) {
        this.subscriber = subscriber;
    }

    public void e(T value) {
        subscriber.onNext(value);
    }

    public void a() {
        subscriber.onCompleted();
    }

    public void d(Throwable error) {
        subscriber.onError(error);
    }

    public boolean c() {
        return subscriber.isUnsubscribed();
    }
}
