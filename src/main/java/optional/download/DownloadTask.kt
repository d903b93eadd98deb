/*
 * Downloads one file: each start() launches a fresh Transfer thread that waits for the previous
 * one to end, reads how many bytes the file already holds, asks the server for the rest with a
 * Range header and appends what arrives, reporting start, progress and then success or failure to
 * the single subscribed listener. pause() and delete() drop the current transfer through stop(),
 * which cancels it and clears the field under the same lock that start() holds. A dropped transfer
 * stops calling the listener at once. The throttle is re-read on every chunk, the Wi-Fi rule once
 * per transfer.
 */
package optional.download

import android.app.AppGlobals
import android.net.ConnectivityManager

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads one file over HTTP on a thread of its own, resuming from the bytes already on disk.
 */
class DownloadTask(private val config: DownloadConfig) : IDownloadTask {

    /**
     * Read when each Transfer is built, for its thread name, and at every report, so a key set
     * mid-transfer shows up in reports but not in that thread's name.
     */
    private var taskKey = ""
    @Volatile
    private var listener: IDownloadListener? = null
    @Volatile
    private var throttleNetSpeed = 0L
    @Volatile
    private var onlyWifi = false
    /**
     * The current transfer, or null after stop(); read and written only inside the synchronized
     * start() and stop().
     */
    private var transfer: Transfer? = null
    /**
     * Its length is both the resume point and the size that pause and delete report.
     */
    private val file = File(config.getSavePath(), config.getFileName())

    fun setTaskKey(taskKey: String) {
        this.taskKey = taskKey
    }

    /**
     * Stop and launch happen in one locked step, so concurrent start() calls leave one recorded
     * transfer, each new thread joining the one it replaced.
     */
    @Synchronized
    override fun start() {
        // A running transfer is dropped; the new one waits for it to end.
        transfer = Transfer(stop()).also { it.start() }
    }

    override fun pause() {
        // onPause is sent even when nothing was running, with the bytes now on disk as the size.
        stop()
        listener?.onPause(statusInfo(file.length()))
    }

    override fun delete(deleteFile: Boolean) {
        stop()
        if (deleteFile) {
            file.delete()
        }
        // With deleteFile true the file is gone, and File.length() of a missing file is 0.
        listener?.onDelete(statusInfo(file.length()))
    }

    /**
     * Takes effect at the running transfer's next chunk; see copy().
     */
    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        this.throttleNetSpeed = throttleNetSpeed
    }

    override fun setOnlyWifi(onlyWifi: Boolean) {
        // Read only when a transfer begins, so it governs the next start(), not one already
        // running.
        this.onlyWifi = onlyWifi
    }

    override fun subscribe(downloadListener: IDownloadListener) {
        // Replaces any earlier listener; there is a single slot.
        listener = downloadListener
    }

    /**
     * Returns the dropped transfer so start() can make the next one join it; returns null and does
     * nothing when none is recorded.
     */
    @Synchronized
    private fun stop(): Transfer? = transfer?.also {
        it.cancel()
        transfer = null
    }

    private fun statusInfo(size: Long, code: Int = 0, msg: String? = null, extraCode: Int = 0, extraMsg: String? = null) =
        DownloadStatusInfo(taskKey, config.getUrl(), config.getSavePath(), config.getFileName(), size, code, msg,
            extraCode, extraMsg)

    private fun onWifi(): Boolean {
        // A missing service or no active network counts as not on Wi-Fi.
        val manager = AppGlobals.getInitialApplication().getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        return manager?.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * One attempt to fetch the file, built fresh for each start() because a Thread can be started
     * only once.
     */
    private inner class Transfer(private val previous: Transfer?) : Thread("DownloadTask-$taskKey") {

        @Volatile
        private var active = true
        @Volatile
        private var connection: HttpURLConnection? = null
        /**
         * Bytes known on disk for this attempt: starts at the file length, is reset to 0 on a full
         * response and grows with each write; touched only on this thread.
         */
        private var size = 0L

        /**
         * Clearing active first silences all later reports; interrupt() ends a join() or throttle
         * sleep and disconnect() ends the connection, and any exception this raises reaches the
         * catch in run(), whose report then stays silent.
         */
        fun cancel() {
            active = false
            interrupt()
            connection?.disconnect()
        }

        // Only a transfer that was not dropped calls the listener.
        private inline fun report(call: (IDownloadListener) -> Unit) {
            if (active) {
                listener?.let(call)
            }
        }

        override fun run() {
            try {
                // Waits until the dropped transfer has exited, so two threads never write the file
                // at once and the length read next includes its last bytes.
                previous?.join()
                size = file.length()
                report { it.onStart(statusInfo(size)) }
                // A failure here sends no request at all.
                if (onlyWifi && !onWifi()) {
                    report { it.onFailed(statusInfo(size, ERROR_ONLY_WIFI, "only wifi allowed")) }
                    return
                }
                val conn = URL(config.getUrl()).openConnection() as HttpURLConnection
                connection = conn
                // Example: 12,000 bytes on disk ask for bytes=12000-; an empty or missing file
                // asks for everything.
                if (size > 0) {
                    conn.setRequestProperty("Range", "bytes=$size-")
                }
                // Sends the request; a refused connection or I/O error throws and ends in the
                // catch as ERROR_IO.
                val code = conn.responseCode
                // 416 answers a range that starts at the file's end: the file is already whole.
                val whole = code == 416 && size > 0
                // A 416 for an empty file fails like any status from 400 up; statuses below 400 go
                // on to the copy.
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST && !whole) {
                    report { it.onFailed(statusInfo(size, code, conn.responseMessage)) }
                    return
                }
                if (!whole) {
                    // Without 206 the server sends the whole file, which starts the file over.
                    if (code != HttpURLConnection.HTTP_PARTIAL) {
                        // Example: a 200 after asking from 12,000 rewrites the file from its first
                        // byte, since the stream below then opens without append.
                        size = 0
                    }
                    file.parentFile?.mkdirs()
                    // Appends only when resuming; otherwise any old bytes are truncated.
                    FileOutputStream(file, size > 0).use { out -> conn.inputStream.use { copy(it, out) } }
                }
                // Reports the old length plus what was copied; a cancel that ends copy() early
                // also reaches here, but report() stays silent.
                report { it.onSuccess(statusInfo(size)) }
            } catch (e: Exception) {
                // The message falls back to toString() when the exception has none, and the extra
                // message carries its class name.
                report { it.onFailed(statusInfo(size, ERROR_IO, e.message ?: e.toString(), 0, e.javaClass.name)) }
            }
        }

        private fun copy(input: InputStream, out: OutputStream) {
            val buffer = ByteArray(8192)
            // The limit in force since the last mark, while throttleNetSpeed may be changed by
            // another thread at any time.
            var limit = throttleNetSpeed
            var markTime = System.nanoTime()
            var markBytes = 0L
            // A dropped transfer stops at its next read.
            while (active) {
                // A read asks for at most one second's allowance: with a limit of 1,000 bytes a
                // second each read takes up to 1,000 bytes.
                val n = input.read(buffer, 0, if (limit > 0) minOf(limit, 8192L).toInt() else 8192)
                if (n < 0) {
                    return
                }
                out.write(buffer, 0, n)
                size += n
                report { it.onProgress(statusInfo(size)) }
                // A new limit counts from now: at most `limit` bytes a second since the mark.
                if (limit != throttleNetSpeed) {
                    // The chunk that saw the change is left out of the new count.
                    limit = throttleNetSpeed
                    markTime = System.nanoTime()
                    markBytes = 0
                } else {
                    markBytes += n
                }
                if (limit > 0) {
                    // Example: limit 40,000, 60,000 bytes since a mark 1,000 ms ago: 60,000 * 1000
                    // / 40,000 - 1,000 = 500 ms of sleep.
                    val wait = markBytes * 1000 / limit - (System.nanoTime() - markTime) / 1_000_000
                    if (wait > 0) {
                        sleep(wait)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Negative, so they never clash with HTTP statuses, which are positive.
         */
        const val ERROR_IO = -1
        const val ERROR_ONLY_WIFI = -2
    }
}
