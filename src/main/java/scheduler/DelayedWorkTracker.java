/*
 * Defers work until its next run time by posting one runnable per work id on a RunnableScheduler;
 * when it fires, the runnable hands the WorkSpec to the GreedyScheduler. A map from id to pending
 * runnable lets a later schedule or cancel for the same id withdraw it.
 */
package scheduler;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.background.greedy.GreedyScheduler;

import java.util.HashMap;
import java.util.Map;

import androidx.work.impl.model.WorkSpec;

/**
 * A work tracker that is responsible for tracking delayed work and setting
 * alarms for when that work should run.
 */
public class DelayedWorkTracker {

    static final String tag = Logger.tagWithPrefix("DelayedWorkTracker");

    final GreedyScheduler scheduler;
    private final RunnableScheduler alarmScheduler;
    /**
     * At most one pending runnable per WorkSpec id.
     */
    private final Map<String, Runnable> runnables;

    public DelayedWorkTracker(
            GreedyScheduler scheduler,
            RunnableScheduler alarmScheduler) {
        this.scheduler = scheduler;
        this.alarmScheduler = alarmScheduler;
        this.runnables = new HashMap<>();
    }

    /**
     * Schedules the {@link WorkSpec} in the future.
     *
     * @param workSpec The {@link WorkSpec} to schedule.
     */
    public void schedule(final WorkSpec workSpec) {
        // Rescheduling an id cancels its earlier runnable, so the work is handed over once.
        Runnable existing = runnables.remove(workSpec.id);
        if (existing != null) {
            alarmScheduler.cancel(existing);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(
                        tag,
                        String.format("Scheduling work %s", workSpec.id));
                scheduler.schedule(workSpec);
            }
        };
        runnables.put(workSpec.id, runnable);
        long now = System.currentTimeMillis();
        // Delay is next run time minus current wall-clock time, e.g. a run time 60000 ms ahead
        // gives 60000.
        long delay = workSpec.calculateNextRunTime() - now;
        alarmScheduler.scheduleWithDelay(delay, runnable);
    }

    /**
     * Unknown ids are ignored.
     */
    public void cancel(String workSpecId) {
        Runnable remove = runnables.remove(workSpecId);
        if (remove != null) {
            alarmScheduler.cancel(remove);
        }
    }
}
