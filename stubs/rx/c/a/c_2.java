// Stand-in for the obfuscated reactive library: the observable, handing every call on to RxJava 1.
package c.a;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;

public class c_2<T> implements f<T> {
    private final Observable<T> observable;

    private c_2(Observable<T> observable) {
        this.observable = observable;
    }

    /**
     * Unlike RxJava 2, whose just throws NullPointerException on a null value, this wraps null and
     * emits it, as RxJava 1 allows.
     */
    public static <T> c_2<T> o(T value) {
        return new c_2<>(Observable.just(value));
    }

    public static <T> c_2<T> f(final e<T> source) {
        return new c_2<>(Observable.unsafeCreate(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                try {
                    source.a(new d_2<T>(subscriber));
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        }));
    }

    /** flatMap; a checked exception thrown by the function becomes onError. */
    public <R> c_2<R> k(final c.a.l.e<? super T, ? extends f<? extends R>> function) {
        return new c_2<>(observable.flatMap(new Func1<T, Observable<? extends R>>() {
            @Override
            public Observable<? extends R> call(T value) {
                try {
                    return ((c_2<? extends R>) function.a(value)).observable;
                } catch (Exception ex) {
                    return Observable.error(ex);
                }
            }
        }));
    }

    /** map, which may emit null. */
    public <R> c_2<R> p(final c.a.l.e<? super T, ? extends R> function) {
        return k(new c.a.l.e<T, c_2<R>>() {
            @Override
            public c_2<R> a(T value) throws Exception {
                return c_2.<R>o(function.a(value));
            }
        });
    }

    public c_2<T> q(Scheduler scheduler) {
        return new c_2<>(observable.observeOn(scheduler));
    }

    public c_2<T> x(Scheduler scheduler) {
        return new c_2<>(observable.subscribeOn(scheduler));
    }

    /**
     * Returns nothing, unlike RxJava 2's subscribe, which returns a Disposable, so a caller here
     * cannot dispose the subscription.
     */
    public void t(final c.a.l.d_2<? super T> onNext, final c.a.l.d_2<Throwable> onError) {
        observable.subscribe(new Action1<T>() {
            @Override
            public void call(T value) {
                accept(onNext, value);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                accept(onError, error);
            }
        });
    }

    private static <V> void accept(c.a.l.d_2<? super V> consumer, V value) {
        try {
            consumer.a(value);
        } catch (Exception ex) {
            throw Exceptions.propagate(ex);
        }
    }
}
