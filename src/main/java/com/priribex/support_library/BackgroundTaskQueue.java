/*
 * Runs enqueued argument arrays one at a time, oldest first, on a single worker thread, handing
 * each to the TaskHandler given at construction. enqueue appends under the queue lock, raises
 * pendingCount and then signals the worker. The worker waits while nothing is pending, removes the
 * head entry and calls execute, sending any Exception to onError and going on to the next entry.
 * start must be called to launch the worker. stop sets a flag and wakes it, after which the loop
 * ends and onStop runs.
 */
package com.priribex.support_library;

import app.utils.SignalLock;

import java.util.ArrayList;

public class BackgroundTaskQueue {
  private int pendingCount = 0;
  private final ArrayList<Object[]> queue = new ArrayList<>(3);
  private SignalLock signal = new SignalLock("RepeatedBackgroundTask");
  private TaskHandler handler;
  private QueueThread worker = new QueueThread();

  private static enum ThreadState {NOTHING, STARTED, TERMINATED};
  /**
   * All four callbacks run on the worker thread. onStart runs before the first task and onStop
   * after the loop ends. Only Exception subclasses thrown by execute reach onError; the loop then
   * continues with the next entry.
   */
  public static abstract class TaskHandler {
    public abstract void execute(BackgroundTaskQueue queue, Object... data);
    public void onError(BackgroundTaskQueue queue, Exception e) {}
    public void onStart(BackgroundTaskQueue queue) {}
    public void onStop(BackgroundTaskQueue queue) {}
  };

  public BackgroundTaskQueue (TaskHandler handler) {
    this.handler = handler;
  }

  private class QueueThread extends Thread {
    volatile boolean stopRequested = false;
    ThreadState threadState = ThreadState.NOTHING;

    @Override
    public void run() {
      threadState = ThreadState.STARTED;
      handler.onStart(BackgroundTaskQueue.this);
      while (!stopRequested) {
        // The condition is re-checked after every wake, so a signal that arrives with nothing
        // pending just waits again. It is checked under the signal's monitor, so an enqueue
        // between the check and the wait cannot signal before this thread waits.
        synchronized (signal) {
          while (pendingCount == 0 && !stopRequested) {
            signal.awaitQuietly("");
          }
        }

        // A stop request takes priority over pending work, so entries still in the list stay there
        // and are never executed.
        if (stopRequested) break;

        Object[] data;
        synchronized (queue) {
          // The count and the list change together under the queue lock, so pendingCount matches
          // the list size whenever that lock is free.
          --pendingCount;
          data = queue.remove(0);
        }
        try {
          handler.execute(BackgroundTaskQueue.this, data);
        } catch (Exception e) {
          handler.onError(BackgroundTaskQueue.this, e);
        }
      }
      threadState = ThreadState.TERMINATED;
      handler.onStop(BackgroundTaskQueue.this);
    }
  }

  /**
   * The varargs array is stored as given. Calling enqueue() with no arguments queues an empty
   * array, and execute then receives no data.
   */
  public void enqueue(Object... data) {
    synchronized (queue) {
      ++pendingCount;
      queue.add(data);
    }
    signal.signal("");
  }

  public void start() {
    worker.start();
  }

  /**
   * Returns at once without joining. A task that is already executing finishes before the loop
   * sees the flag.
   */
  public void stop() {
    worker.stopRequested = true;
    signal.signal("");
  }
}
