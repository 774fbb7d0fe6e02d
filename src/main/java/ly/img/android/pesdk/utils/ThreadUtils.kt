package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Main thread and worker helpers. */
class ThreadUtils {

  /** Runs at once on the main thread, else posts itself to the main Looper. */
  abstract class MainThreadRunnable : Runnable {
    operator fun invoke() {
      // On the main thread run() has finished when invoke returns; elsewhere it is only posted.
      if (thisIsUiThread()) run() else mainHandler.post(this)
    }
  }

  /** Queues run() on a worker; while a run waits, another invoke() queues nothing. */
  abstract class ReplaceThreadRunnable(@Suppress("UNUSED_PARAMETER") id: String) : Runnable {
    private val queued = AtomicBoolean(false)

    operator fun invoke() {
      if (queued.compareAndSet(false, true)) {
        workers.execute {
          // Cleared before run(), so an invoke during a run queues exactly one more run, which
          // sees the newer state.
          queued.set(false)
          run()
        }
      }
    }
  }

  /** Queues run() on the worker of its group; the runs of a group go one after another. */
  abstract class SequencedThreadRunnable(private val groupId: String) : Runnable {
    operator fun invoke() {
      groups.computeIfAbsent(groupId) {
        // One thread keeps a group's runs in order; it ends after 10 s idle, while the executor
        // stays in the map for later runs.
        ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue(), daemon)
          .apply { allowCoreThreadTimeOut(true) }
      }.execute(this)
    }
  }

  companion object {
    private val mainHandler: Handler
      get() = Handler(Looper.getMainLooper())
    /**
     * Daemon threads do not keep the process alive.
     */
    private val daemon = ThreadFactory { Thread(it).apply { isDaemon = true } }
    private val workers: ExecutorService = Executors.newCachedThreadPool(daemon)
    private val groups = ConcurrentHashMap<String, ExecutorService>()

    @JvmStatic
    fun thisIsUiThread(): Boolean = Thread.currentThread() == Looper.getMainLooper().thread

    /** Runs block on the main thread and returns once it ran. */
    @JvmStatic
    fun syncWithMainThread(block: () -> Unit) {
      if (thisIsUiThread()) {
        block()
      } else {
        // Must not be called from a thread the main thread waits on, or both block forever.
        val done = CountDownLatch(1)
        mainHandler.post {
          try {
            block()
          } finally {
            // Counted down even when block throws, so the caller never waits forever; the
            // exception is not passed to it.
            done.countDown()
          }
        }
        done.await()
      }
    }
  }
}
