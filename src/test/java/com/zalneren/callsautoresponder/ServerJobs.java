package com.zalneren.callsautoresponder;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.dialog.AlertDialogFragment;

/**
 * The job scheduler's part for JobIntentServices: {@link Scheduler} (use it with
 * {@code @Config(shadows = ServerJobs.Scheduler.class)}) keeps the work the app enqueues, and
 * {@link #run} hands each piece to its service's onHandleWork on a worker thread, as Android's
 * job thread would, while the main looper runs (Volley answers and ResultReceivers arrive there).
 */
public final class ServerJobs {
    /** Enqueued work not yet run: the JobInfo and its intent. */
    public static final List<Object[]> PENDING = new ArrayList<>();

    private ServerJobs() {
    }

    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Scheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (PENDING) {
                PENDING.add(new Object[]{job, work.getIntent()});
            }
            return super.enqueue(job, work);
        }
    }

    /** The intents of the pending work for this service class. */
    public static List<Intent> pending(Class<?> service) {
        List<Intent> out = new ArrayList<>();
        synchronized (PENDING) {
            for (Object[] work : PENDING) {
                if (((JobInfo) work[0]).getService().getClassName().equals(service.getName())) {
                    out.add((Intent) work[1]);
                }
            }
        }
        return out;
    }

    /** Runs the work pending now, and the work it enqueues while it runs. */
    public static void run() throws Exception {
        for (Object[] work = next(); work != null; work = next()) {
            runOne((JobInfo) work[0], (Intent) work[1]);
        }
    }

    /**
     * Runs pending work as it comes (answers arriving later may enqueue more), with the main
     * looper running, until done (at most 20 s).
     */
    public static void runUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            run();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runOne(JobInfo job, Intent intent) throws Exception {
        Class<?> cls = Class.forName(job.getService().getClassName());
        JobIntentService service = (JobIntentService) Robolectric.buildService(cls.asSubclass(JobIntentService.class)).create().get();
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, intent);
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "job-" + cls.getSimpleName());
        worker.start();
        waitUntil(() -> !worker.isAlive());
        if (failure[0] != null) {
            throw new AssertionError(cls.getSimpleName() + " " + intent.getAction(), failure[0]);
        }
    }

    private static Object[] next() {
        synchronized (PENDING) {
            return PENDING.isEmpty() ? null : PENDING.remove(0);
        }
    }

    /** The form the stand-in recorded for a POST to this path whose text contains textPart, or null. */
    public static JSONObject posted(String path, String textPart) {
        try {
            for (String line : StubServer.received()) {
                JSONObject post = new JSONObject(line);
                if (post.getString("path").equals(path) && post.getJSONObject("form").optString("text").contains(textPart)) {
                    return post.getJSONObject("form");
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The id of the newest AlertDialogFragment the screen shows (what the answer led to), 0 if none. */
    public static int dialogId(FragmentActivity activity) {
        int id = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialogFragment && f.getArguments() != null) {
                id = f.getArguments().getInt("id");
            }
        }
        return id;
    }

    /** Runs the main looper until done (at most 20 s), as the app's own threads finish their work. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
