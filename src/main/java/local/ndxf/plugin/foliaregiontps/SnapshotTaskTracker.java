/*
 * Ties scheduled snapshot tasks to an owning future, so that when the owner finishes in any way,
 * each still-pending task is cancelled and its completion future fails with a
 * CancellationException. Tasks join the set through track and leave it once their own completion
 * finishes.
 */
package local.ndxf.plugin.foliaregiontps;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

final class SnapshotTaskTracker {
    private final CompletableFuture<?> owner;
    private final Set<TrackedTask> tasks = ConcurrentHashMap.newKeySet();

    SnapshotTaskTracker(CompletableFuture<?> owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
        // Runs on success, failure or cancellation of the owner, and runs at once if the owner is
        // already complete.
        owner.whenComplete((ignored, exception) -> cancelAll());
    }

    boolean isCancelled() {
        return owner.isCancelled();
    }

    boolean isDone() {
        return owner.isDone();
    }

    void track(ScheduledTask scheduledTask, CompletableFuture<?> completion) {
        Objects.requireNonNull(completion, "completion");
        if (scheduledTask == null) {
            // A null task means scheduling was refused, so the caller's future fails instead of
            // being tracked.
            completion.completeExceptionally(new IllegalStateException("Folia refused to schedule a snapshot task."));
            return;
        }

        TrackedTask trackedTask = new TrackedTask(scheduledTask, completion);
        tasks.add(trackedTask);
        completion.whenComplete((ignored, exception) -> tasks.remove(trackedTask));
        // Covers an owner that finished before or while this task was added, after cancelAll may
        // already have run; winning the remove ensures only one path cancels it.
        if (isDone() && tasks.remove(trackedTask)) {
            cancel(trackedTask);
        }
    }

    private void cancelAll() {
        for (TrackedTask trackedTask : tasks) {
            // The remove acts as a claim, so a task cancelled concurrently by track is not
            // cancelled twice.
            if (tasks.remove(trackedTask)) {
                cancel(trackedTask);
            }
        }
    }

    private static void cancel(TrackedTask trackedTask) {
        try {
            trackedTask.scheduledTask().cancel();
        } catch (RuntimeException ignored) {
            // 取消失败时忽略；下面仍会完成包装后的future。
        }

        trackedTask.completion()
            .completeExceptionally(new CancellationException("Snapshot request finished."));
    }

    private record TrackedTask(ScheduledTask scheduledTask, CompletableFuture<?> completion) {
    }
}
