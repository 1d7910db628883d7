// Stand-in for the Big Fish SDK's notification centre: observers name a public method taking an
// NSNotification, which is called on the main thread for each post of the name they registered for.
package com.bigfishgames.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NSNotificationCenter {
    private static final String TAG = "NSNotificationCenter";
    private static final NSNotificationCenter sDefaultCenter = new NSNotificationCenter();

    private static class Registration {
        final Object observer;
        final String methodName;
        final String name;

        Registration(Object observer, String methodName, String name) {
            this.observer = observer;
            this.methodName = methodName;
            this.name = name;
        }
    }

    private final List<Registration> mRegistrations = new ArrayList<Registration>();

    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    /** The object argument (a sender filter) is null at every caller and is not used. */
    public synchronized void addObserver(Object observer, String methodName, String name, Object object) {
        Log.d(TAG, "addObserver " + methodName + " " + name);
        mRegistrations.add(new Registration(observer, methodName, name));
    }

    public synchronized void removeObserver(Object observer) {
        Log.d(TAG, "removeObserver " + observer.getClass().getSimpleName());
        for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext();) {
            if (it.next().observer == observer) {
                it.remove();
            }
        }
    }

    /** Delivers to the observers registered for the name when the post runs, not when it is made. */
    public void postNotification(final NSNotification n, long delayMs) {
        Log.d(TAG, "postNotification " + n.getName() + " " + delayMs);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                dispatch(n);
            }
        }, delayMs);
    }

    public void postDelayed(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    private void dispatch(NSNotification n) {
        List<Registration> targets = new ArrayList<Registration>();
        synchronized (this) {
            for (Registration r : mRegistrations) {
                if (r.name.equals(n.getName())) {
                    targets.add(r);
                }
            }
        }
        for (Registration r : targets) {
            try {
                Method m = r.observer.getClass().getMethod(r.methodName, NSNotification.class);
                m.setAccessible(true);
                m.invoke(r.observer, n);
            } catch (NoSuchMethodException e) {
                // A renamed observer method just stops receiving the notification.
                Log.d(TAG, "no method " + r.methodName + " for " + n.getName());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
