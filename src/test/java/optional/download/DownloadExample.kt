/*
 * Runs as a Robolectric test that downloads the URLs in the example.urls system property into
 * target/example as one DownloadMultiTask group, each file named after the last segment of its
 * URL. Optional example.lengths gives expected lengths by position, with 0 for any missing or
 * unreadable entry. The test prints every group callback, waits for success or failure, then
 * prints the final status and each file's length on disk.
 */
package optional.download

import android.os.Looper

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener

import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import timber.log.Timber

/**
 * The README's example: a host app downloading a group of files, with Robolectric as the host.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {

    @Test
    fun download() {
        // ShadowLog.stream sends android.util.Log output to standard out, next to Timber's lines.
        Timber.plant(Timber.DebugTree())
        ShadowLog.stream = System.out
        val urls = requireNotNull(System.getProperty("example.urls")) { "give -Dexample.urls=URL1,URL2" }.split(",")
        val lengths = System.getProperty("example.lengths", "").split(",")
        val dir = File("target/example").absoluteFile
        // Example: a URL ending in /b.bin with lengths 500 becomes file b.bin expecting 500; a
        // second URL with no length entry expects 0.
        val configs = urls.mapIndexed { i, url ->
            DownloadConfig(url, dir.path, url.substringAfterLast('/'), lengths.getOrNull(i)?.toLongOrNull() ?: 0)
        }
        val task = DownloadMultiTask(DownloadMultiConfig(configs))
        // Counted down by either final callback, so the loop below ends on the first of them.
        val ended = CountDownLatch(1)
        task.subscribeMulti(object : IDownloadMultiListener {
            override fun onMultiStart(info: DownloadMultiStatusInfo) = println("start: $info")

            override fun onMultiProgress(info: DownloadMultiStatusInfo) = println("progress: $info")

            override fun onMultiPause(info: DownloadMultiStatusInfo) = println("pause: $info")

            override fun onMultiDelete(info: DownloadMultiStatusInfo) = println("delete: $info")

            override fun onMultiSuccess(info: DownloadMultiStatusInfo) {
                println("success: $info")
                ended.countDown()
            }

            override fun onMultiFailed(info: DownloadMultiStatusInfo) {
                println("failed: $info")
                ended.countDown()
            }
        })
        task.start()
        // The main looper runs in step with real time, for five minutes at most.
        val end = System.currentTimeMillis() + 300_000
        // Ends once the latch opens or five minutes pass; a timeout fails nothing and just prints
        // the status reached.
        while (!ended.await(250, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            // Robolectric's paused main looper runs posted work only when idled here, 250 ms of
            // its clock per pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        // Printed whether the group ended or the wait timed out.
        println("final status: ${task.queryDownloadInfo()}")
        configs.forEach { println("${it.getUrl()} -> ${File(dir, it.getFileName()).length()} bytes") }
    }
}
