/*
 * Tests DownloadMultiTask against an HTTP server on a free local port that serves four seeded
 * random files, f1 to f4, in 4,096-byte chunks starting at the Range offset. Volatile switches let
 * each test slow chunks, fail f2, stall one body or ignore Range, while the server logs each
 * request as name and start offset and tracks the peak number of bodies sent at once. Both
 * listener kinds are dynamic proxies that record every call in order. Tests then wait, idling the
 * main looper in real time, and check callbacks, group status, file bytes on disk and the events
 * logged under the SdkMonitor tag.
 */
package optional.download

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper

import com.bytedance.ttgame.module.download.api.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

import org.json.JSONObject

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Robolectric supplies the Android classes, the main looper and ShadowLog that these checks read.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadMultiTaskTest {

    /**
     * Seeded by index, so contents repeat every run: f1 is 40,000 bytes, f4 160,000, 400,000 in
     * all.
     */
    private val files = (1..4).associate { "f$it" to Random(it).nextBytes(40_000 * it) }
    private val requests = ConcurrentLinkedQueue<String>()
    /**
     * serving counts bodies being sent now; mostServing keeps its peak, which the concurrency test
     * compares with 3.
     */
    private val serving = AtomicInteger()
    private val mostServing = AtomicInteger()
    @Volatile private var chunkDelay = 0L
    /**
     * When nonzero, every request for f2 gets this status and no body.
     */
    @Volatile private var failStatus = 0
    /**
     * Cleared on first use, so only one response stalls.
     */
    @Volatile private var stall = false
    /**
     * Makes the server send from byte 0 with status 200, whatever Range asks.
     */
    @Volatile private var ignoreRange = false
    private val dir = Files.createTempDirectory("download").toFile()
    private val calls = Collections.synchronizedList(mutableListOf<Pair<String, Any>>())
    /**
     * Port 0 picks a free port, and the cached pool sends several bodies at once, so any
     * concurrency limit comes from the client.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/", ::serve)
        executor = Executors.newCachedThreadPool()
        start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        dir.deleteRecursively()
    }

    /** Serves files[name] in 4 KB chunks from the Range's start. */
    private fun serve(exchange: HttpExchange) {
        val name = exchange.requestURI.path.drop(1)
        val body = files.getValue(name)
        // Example: bytes=12000- gives 12000; with no header the start is 0.
        val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")
        val from = if (ignoreRange) 0 else range?.toInt() ?: 0
        requests.add("$name $from")
        // A start at or past the end gets 416, which DownloadTask takes as a finished file when it
        // already had bytes.
        val status = if (failStatus != 0 && name == "f2") failStatus else if (from >= body.size) 416 else 0
        if (status != 0) {
            exchange.sendResponseHeaders(status, -1)
            return exchange.close()
        }
        // 206 for any nonzero start, 200 for a whole body; the length is what remains, e.g. 40,000
        // - 12,000 = 28,000.
        exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
        mostServing.accumulateAndGet(serving.incrementAndGet(), ::maxOf)
        try {
            exchange.responseBody.use { out ->
                var at = from
                while (at < body.size) {
                    out.write(body, at, minOf(4096, body.size - at))
                    out.flush()
                    at += 4096
                    // Example: f3 from 0 passes half its 120,000 bytes at 15 chunks, 61,440 bytes,
                    // and then sleeps 6 s.
                    if (stall && at - from > body.size / 2) {
                        stall = false
                        Thread.sleep(6000)
                    }
                    Thread.sleep(chunkDelay)
                }
            }
        } catch (_: IOException) {
        } finally {
            // Also runs when the client drops mid-body, whose IOException the empty catch ignores,
            // so the count always falls back.
            serving.decrementAndGet()
        }
    }

    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    /** A group of the named files, with both of its listeners recording into [calls]. */
    private fun group(vararg names: String) = DownloadMultiTask(DownloadMultiConfig(names.map {
        DownloadConfig(url(it), dir.path, it, files.getValue(it).size.toLong())
    })).apply {
        subscribe(recorder())
        subscribeMulti(recorder())
    }

    /** Records each call; a group's status is copied, as the group goes on changing it. */
    private inline fun <reified T> recorder(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            calls.add(method.name to ((args[0] as? DownloadMultiStatusInfo)?.copy() ?: args[0]))
            // Null serves as the result of every recorded call, fitting listener methods that
            // return Unit.
            null
        } as T

    @Suppress("UNCHECKED_CAST")
    private fun <T> called(name: String) = synchronized(calls) { calls.filter { it.first == name }.map { it.second as T } }

    private fun multi(name: String) = called<DownloadMultiStatusInfo>(name)

    /**
     * Counts SdkMonitor messages containing name; quoting it, as in "download_start", matches it
     * only as a whole JSON string.
     */
    private fun monitored(name: String) = ShadowLog.getLogsForTag("SdkMonitor").count { name in it.msg }

    /** Idles the main looper in real time until [done]. */
    private fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            // Fails the test instead of looping forever; each pass sleeps 50 ms of real time, then
            // advances the looper 50 ms, keeping its timers in step with the clock.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private val DownloadMultiTask.info get() = queryDownloadInfo()

    /** Waits for the success report too. */
    private fun DownloadMultiTask.finish() =
        waitUntil { info.getStatus() == 2 && "download_success" in ShadowLog.getLogsForTag("SdkMonitor").last().msg }

    /**
     * Compares whole byte contents, so a wrong resume offset or a duplicated chunk fails here.
     */
    private fun assertFiles(vararg names: String) = names.forEach { assertArrayEquals(files[it], File(dir, it).readBytes()) }

    @Test
    fun groupIdDependsOnlyOnTheConfigList() {
        val task = group("f1", "f2")
        val id = task.getId()
        // The same config list gives the same id though each call builds a new task; changing one
        // file changes it.
        assertEquals(id, group("f1", "f2").getId())
        assertNotEquals(id, group("f1", "f3").getId())
        task.start()
        // Checked after start(), so the id is the same before and after the task runs.
        assertEquals("DownloadMultiTask(id=$id)", task.toString())
        task.finish()
    }

    @Test
    fun downloadsTheGroupAtMostThreeFilesAtOnce() {
        // 20 ms per 4 KB chunk keeps bodies open long enough to overlap, so the peak shows the
        // limit.
        chunkDelay = 20
        val task = group("f1", "f2", "f3", "f4")
        task.start()
        task.finish()
        // Exactly 3: with four slow files the peak must reach the limit but never pass it.
        assertEquals(3, mostServing.get())
        assertEquals(4 to 400_000L, multi("onMultiStart").single().let { it.getTotalFilesCount() to it.getTotalSize() })
        val ticks = multi("onMultiProgress")
        // Progress must never exceed 1 and at least one tick must carry a nonzero speed.
        assertTrue(ticks.size > 2 && ticks.all { it.getProgress() <= 1f } && ticks.any { it.getDownloadSpeed() > 0 })
        val done = multi("onMultiSuccess").single()
        assertEquals(listOf(2, 1f, 4, 400_000L),
            listOf(done.getStatus(), done.getProgress(), done.getDownloadedFilesCount(), done.getDownloadedSize()))
        assertEquals(2, task.info.getStatus())
        assertFiles("f1", "f2", "f3", "f4")
        // Each event must be logged exactly once for the whole group, not once per file.
        assertEquals(1, monitored("\"download_start\""))
        assertEquals(1, monitored("\"download_success\",\"download_speed\""))
    }

    @Test
    fun pauseStopsTransfersAndStartResumesThem() {
        // 40 ms per chunk keeps f3 unfinished when the second progress tick arrives.
        chunkDelay = 40
        val task = group("f2", "f3")
        val begin = System.nanoTime()
        task.start()
        waitUntil { multi("onMultiProgress").size > 1 }
        task.pause()
        val paused = System.nanoTime()
        // Paused means status 4 with speed 0, one onMultiPause and one download_pause event.
        assertEquals(listOf<Any>(4, 0L, 1, 1), listOf(task.info.getStatus(), task.info.getDownloadSpeed(),
            multi("onMultiPause").size, monitored("download_pause")))
        Thread.sleep(300)
        val partial = File(dir, "f3").length()
        // Waits 1.5 s of real time with the looper idling, so any late transfer would have grown
        // f3.
        waitUntil { System.nanoTime() - paused > 1_500_000_000 }
        assertEquals(partial, File(dir, "f3").length())
        val resumed = System.nanoTime()
        task.start()
        task.finish()
        // f3 resumed from exactly its partial length, which was below its full 120,000 bytes.
        assertTrue("f3 $partial" in requests && partial in 1 until 120_000)
        assertEquals(listOf<Any>(2, 200_000L, 200_000L),
            listOf(task.info.getTotalFilesCount(), task.info.getTotalSize(), task.info.getDownloadedSize()))
        assertFiles("f2", "f3")
        // The average speed leaves out the time spent paused.
        val event = ShadowLog.getLogsForTag("SdkMonitor").last().msg.split(" ")[1]
        // Example: 2 s before the pause and 3 s after give 5 s, so the logged speed, in units of
        // 1024 * 1024 bytes a second, must beat 200,000 / 5 = 40,000 bytes a second.
        val running = (paused - begin + System.nanoTime() - resumed) / 1e9
        assertTrue(JSONObject(event).getDouble("download_speed") * 1024 * 1024 > 200_000 / running)
    }

    @Test
    fun deleteStopsTasksAndRemovesFilesOnlyWhenAsked() {
        chunkDelay = 20
        val task = group("f1", "f2", "f3", "f4")
        task.start()
        waitUntil { task.info.getDownloadedSize() > 20_000 }
        // Held transfers: no report runs during delete.
        chunkDelay = 3000
        // Lets each body finish its current 20 ms sleep, so its next sleep reads the 3 s value.
        Thread.sleep(200)
        task.delete(false)
        // Deleting sets status 5 and zeroes the downloaded size, file count and progress, with one
        // callback and one download_cancel event.
        assertEquals(listOf(5, 0L, 0, 0f, 1, 1), task.info.let { listOf(it.getStatus(), it.getDownloadedSize(),
            it.getDownloadedFilesCount(), it.getProgress(), multi("onMultiDelete").size, monitored("download_cancel")) })
        // delete(false) leaves the partial files on disk.
        assertTrue(File(dir, "f1").exists())
        chunkDelay = 0
        task.start()
        task.finish()
        assertFiles("f1", "f2", "f3", "f4")
        task.delete(true)
        // delete(true) removes all four files, and the next start() must fetch them again in full.
        assertFalse(files.keys.any { File(dir, it).exists() })
        task.start()
        task.finish()
        assertFiles("f1", "f2", "f3", "f4")
    }

    @Test
    fun throttleHoldsTheGroupRateAndLaterTasksGetTheirShare() {
        val task = group("f1", "f2", "f3", "f4")
        task.setThrottleNetSpeed(120_000)
        val begin = System.nanoTime()
        task.start()
        // f1 ends after about a second at 40 KB/s; f4 then starts with its share.
        waitUntil { task.info.getDownloadedFilesCount() == 1 }
        Thread.sleep(500)
        // Example: after 1,500 ms the bound is 120 * 1,500 + 30,000 = 210,000 bytes, 120 bytes a
        // millisecond being 120,000 a second.
        assertTrue(task.info.getDownloadedSize() < 120 * (System.nanoTime() - begin) / 1_000_000 + 30_000)
        // -1 lifts the limit, after which the rest must finish within 3 s.
        task.setThrottleNetSpeed(-1)
        waitUntil(3) { task.info.getStatus() == 2 }
        assertFiles("f1", "f2", "f3", "f4")
    }

    @Test
    fun onlyWifiFetchesNothingOffWifi() {
        val task = group("f1")
        // Slow listeners: a failure within start() and a success within a tick must stay.
        task.subscribeMulti(object : IDownloadMultiListener by recorder() {
            // The delegate records every callback not overridden here; these two overrides record
            // nothing and only sleep.
            override fun onMultiStart(info: DownloadMultiStatusInfo) = Thread.sleep(300)

            override fun onMultiProgress(info: DownloadMultiStatusInfo) = Thread.sleep(500)
        })
        task.setOnlyWifi(true)
        task.start()
        // The group's failure ends with pausing its tasks.
        waitUntil { called<Any>("onPause").isNotEmpty() }
        // Idles one more second so any late report would show up in the status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Status 3, carrying the failing file's ERROR_ONLY_WIFI code.
        assertEquals(3 to DownloadTask.ERROR_ONLY_WIFI, task.info.let { it.getStatus() to it.getFailedStatusInfo()!!.getErrorCode() })
        // No request reached the server, since the check comes before any connection is opened.
        assertTrue(requests.isEmpty())
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Makes the shadow ConnectivityManager report an active Wi-Fi network, which
        // DownloadTask.onWifi() reads.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        chunkDelay = 40
        task.start()
        task.finish()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, task.info.getStatus())
        assertFiles("f1")
    }

    @Test
    fun listenersForwardEachCallbackUntilUnsubscribed() {
        val task = group("f1", "f2")
        task.start()
        task.finish()
        task.pause()
        task.delete(false)
        val ids = called<DownloadStatusInfo>("onSuccess").map { it.getTaskId() }
        // Each task id is the file's URL, an underscore and a suffix; dropping the suffix must
        // leave the two URLs.
        assertEquals(listOf(url("f1"), url("f2")), ids.map { it.substringBeforeLast('_') }.sorted())
        for (name in listOf("onStart", "onProgress", "onDelete")) {
            assertEquals(name, ids.toSet(), called<DownloadStatusInfo>(name).map { it.getTaskId() }.toSet())
        }
        // Progress ticks are left out since their count varies; the other group callbacks must
        // come once each, in this order.
        assertEquals(listOf("onMultiStart", "onMultiSuccess", "onMultiPause", "onMultiDelete"),
            calls.map { it.first }.filter { it.startsWith("onMulti") && it != "onMultiProgress" })
        calls.clear()
        task.unSubscribe()
        task.unSubscribeMulti()
        task.start()
        task.finish()
        // After both unsubscribes a full run records nothing at all.
        assertEquals(listOf<Any>(), calls)
    }

    @Test
    fun failedFileFailsTheGroupAndStartRetries() {
        chunkDelay = 20
        failStatus = 500
        val task = group("f1", "f2", "f3")
        task.start()
        // Waits for onPause from each of the three file tasks after f2's 500.
        waitUntil { called<DownloadStatusInfo>("onPause").map { it.getFileName() }.sorted() == listOf("f1", "f2", "f3") }
        val failed = multi("onMultiFailed").single().getFailedStatusInfo()!!
        // The failure carries f2's URL, directory and name, with the HTTP status and the server's
        // reason phrase.
        assertEquals(listOf(url("f2"), dir.path, "f2", 500, "Internal Server Error"),
            listOf(failed.getUrl(), failed.getFilePath(), failed.getFileName(), failed.getErrorCode(), failed.getErrorMsg()))
        assertEquals(1, monitored("download_multi_failed"))
        failStatus = 0
        task.start()
        task.finish()
        assertFiles("f1", "f2", "f3")
    }

    @Test
    fun stalledGroupOpensNewConnectionsFromTheBytesOnDisk() {
        stall = true
        val task = group("f3")
        task.start()
        task.finish()
        // A request for f3 starting past byte 0 shows a new connection resumed from the bytes
        // already written.
        assertTrue(requests.any { it.startsWith("f3 ") && it != "f3 0" })
        assertFiles("f3")
    }

    @Test
    fun transferStartsOverWithoutRangeAndFailsOnRefusedConnection() {
        ignoreRange = true
        // 1,000 stale bytes make the task send a Range; the server ignores it and sends 200, so
        // the file must end up exactly f1.
        File(dir, "f1").writeBytes(ByteArray(1000))
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        for ((name, link) in listOf("f1" to url("f1"), "f9" to "http://127.0.0.1:$closedPort/f9")) {
            // Single-file tasks with expected length 0, outside any group, one per case.
            DownloadTask(DownloadConfig(link, dir.path, name, 0)).apply {
                subscribe(recorder())
                start()
            }
        }
        waitUntil { called<Any>("onSuccess").size + called<Any>("onFailed").size == 2 }
        assertFiles("f1")
        // Only the refused connection fails, with ERROR_IO from the exception it throws.
        assertEquals(DownloadTask.ERROR_IO, called<DownloadStatusInfo>("onFailed").single().getErrorCode())
    }
}
