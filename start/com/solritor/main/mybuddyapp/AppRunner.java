/*
 * Keeps the live activities as a stack of Robolectric controllers and the running services as a
 * list, and moves both as the system would. start pushes a set-up activity after pausing the
 * current top. settle repeats passes in which it destroys finishing activities, starts the next
 * activity intent the application recorded, and handles recorded service stops and starts.
 * removeFinished resumes the activity below when the top one goes.
 */
package com.solritor.main.mybuddyapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part under Robolectric for the start and the tests: launches the launcher activity
 * through the manifest's launch intent, starts each activity and service the app starts, destroys the
 * activities that finish and the services that are stopped, and runs the main looper until the app
 * settles.
 */
public final class AppRunner {

    /**
     * Bottom to top; the last element is the top activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * At most one controller per service class: a later start of the same class reuses it.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        try {
            // Needs an explicit component; an unknown class name is rethrown as
            // IllegalStateException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // CLEAR_TASK counts only together with NEW_TASK; every activity is then finished and
            // destroyed before the new one is pushed.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                for (ActivityController<? extends Activity> c : stack) c.get().finish();
                removeFinished();
            }
            // A finishing top is not paused here; removeFinished pauses and destroys it.
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause();
            stack.add(Robolectric.buildActivity(type, intent).setup());
            return top();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until nothing has been started or finished for quietMillis, or timeoutMillis. */
    public Activity settle(long quietMillis, long timeoutMillis) {
        // Wall-clock times; each pass idles the looper only for tasks already due, without moving
        // its clock.
        long start = System.currentTimeMillis(), lastChange = start;
        while (System.currentTimeMillis() - start < timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = removeFinished();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Each recorded intent is consumed; one without a component is dropped.
            if (next != null && next.getComponent() != null) {
                start(next);
                changed = true;
            }
            changed |= runServices();
            if (changed) {
                lastChange = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastChange > quietMillis) {
                break;
            } else {
                try {
                    // A 20 ms pause between passes gives other threads time to post work to the
                    // looper.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return top();
    }

    public Activity settle() {
        return settle(700, 20000);
    }

    /** Destroys every activity and service, as when the app's process ends. */
    public void stop() {
        for (ActivityController<? extends Activity> c : stack) c.get().finish();
        removeFinished();
        // Services are destroyed directly; recorded stop intents are not read.
        for (ServiceController<? extends Service> c : services) c.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities alive, bottom to top. */
    public List<Activity> screens() {
        List<Activity> screens = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) screens.add(c.get());
        return screens;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private boolean runServices() {
        boolean changed = false;
        Intent stopped;
        // Stops are handled before starts, so a stop and a start of the same class in one pass
        // yield a fresh instance.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            // Walks backwards so remove(i) skips no entry.
            for (int i = services.size() - 1; i >= 0; i--) {
                if (services.get(i).get().getClass().getName().equals(stopped.getComponent().getClassName())) {
                    services.remove(i).destroy();
                    changed = true;
                }
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> running = null;
            for (ServiceController<? extends Service> c : services) {
                if (c.get().getClass().getName().equals(started.getComponent().getClassName())) running = c;
            }
            try {
                if (running == null) {
                    running = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Service.class), started).create();
                    services.add(running);
                }
                // The start id passed is the current number of services.
                running.withIntent(started).startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            changed = true;
        }
        return changed;
    }

    private boolean removeFinished() {
        boolean removed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                (c.get().isResumed() ? c.pause() : c).stop().destroy();
                stack.remove(i);
                removed = true;
                // Resumes the new top only if the removed one was the top. Example: in [A, B] with
                // B finishing, i = 1 equals the new size 1, so A resumes.
                if (i == stack.size() && i > 0) stack.get(i - 1).resume();
            }
        }
        return removed;
    }
}
