/*
 * Collects the package names of installed apps whose FLAG_SYSTEM bit is clear. The last result is
 * cached as an array, which getAppList returns without scanning again. Until the emitter body has
 * run once, getAppList gives an empty array, never null.
 */
package com.tapsdk.tapad.bid;

import android.content.pm.ApplicationInfo;

import com.tapsdk.tapad.ContextHolder;

import java.util.ArrayList;
import java.util.List;

public class AppListManager {
    private static final AppListManager INSTANCE = new AppListManager();
    private volatile String[] appList = new String[0];

    public static AppListManager getInstance() {
        return INSTANCE;
    }

    /**
     * On subscribe, keeps and emits the package names of the installed non-system apps, or an
     * empty list when not allowed.
     */
    public c.a.c_2<List<String>> loadAppList(final boolean allowed) {
        return c.a.c_2.f(new c.a.e<List<String>>() {
            @Override
            public void a(c.a.d_2<List<String>> emitter) {
                List<String> names = new ArrayList<>();
                if (allowed) {
                    for (ApplicationInfo info : ContextHolder.appContext.getPackageManager().getInstalledApplications(0)) {
                        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            names.add(info.packageName);
                        }
                    }
                }
                // Stored even when access is not allowed, so a refused load replaces any earlier
                // list with an empty one.
                appList = names.toArray(new String[0]);
                emitter.e(names);
                emitter.a();
            }
        });
    }

    public String[] getAppList() {
        return appList;
    }
}
