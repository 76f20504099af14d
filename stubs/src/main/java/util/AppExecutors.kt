// Stand-in for the maker's Trumpet SDK executors (not served): one background thread and the main thread.
package util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object AppExecutors {
    val backgroundThread: Executor = Executors.newSingleThreadExecutor { r -> Thread(r, "trumpet").apply { isDaemon = true } }

    val mainThread: Executor = Executor { command -> Handler(Looper.getMainLooper()).post(command) }
}
