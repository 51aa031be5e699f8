// Stand-in for the obfuscated reactive library: the I/O scheduler.
package c.a.p;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class a_2 {
    public static Scheduler c() {
        return Schedulers.io();
    }
}
