/*
 * Runs a group of file downloads as one job. Up to a concurrency limit, per-file tasks are
 * obtained from a DownloadService and started, and the remaining configs wait in a queue until a
 * task succeeds. Every task reports through one shared listener. That listener forwards each event
 * to the optional per-file subscriber, folds the task's downloaded size into one aggregate
 * DownloadMultiStatusInfo, and on success moves the task to the finished map and starts the next
 * queued config. A self-reposting Handler timer recomputes overall progress and speed and restarts
 * stalled tasks. Start, pause, delete, success and failure notify the group listener and log a
 * monitor event; delete also clears state so a later start rebuilds every task.
 */
package optional.download

import android.os.Handler

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.ss.android.socialbase.downloader.utils.DownloadUtils

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

import org.json.JSONObject

import timber.log.Timber

class DownloadMultiTask(private val multiConfig: DownloadMultiConfig) : IDownloadMultiTask {

    /**
     * Guards fillPendingQueue so tasks are created only on the first start after construction or
     * after reset; a resume after pause reuses the existing tasks.
     */
    private var initialized = false
    /**
     * Tasks that have been created and not yet succeeded, keyed by the task key set in createTask.
     * onSuccess looks tasks up by getTaskId, so a task's reported id must equal that key.
     */
    private val runningTasks = ConcurrentHashMap<String, IDownloadTask>()
    /**
     * Configs beyond the concurrency limit. Each one becomes a task only when a running task
     * succeeds.
     */
    private val pendingConfigs = LinkedBlockingQueue<DownloadConfig>()
    private val finishedTasks = ConcurrentHashMap<String, IDownloadTask>()
    /**
     * Last downloaded size reported by each task, used by updateProgress to turn absolute sizes
     * into increments. Only reset clears it, so the deltas carry on across pause and start.
     */
    private val downloadedSizes = ConcurrentHashMap<String, Long>()
    /**
     * Per-tick increases of the aggregate size, a sliding window bounded in calculateSpeed.
     */
    private val speedSamples = LinkedBlockingQueue<Long>()
    
    /**
     * The group id is the MD5 hex of the concatenated per-config digests, so the same config list
     * in the same order yields the same id; a null digest result becomes an empty string.
     */
    private val idLazy: Lazy<String> = lazy {
        val builder = StringBuilder()
        multiConfig.getConfigList().forEach {
            builder.append(ConfigDigest.digestOf(it))
        }
        DownloadUtils.md5Hex(builder.toString()) ?: ""
    }
    private val downloadService: IDownloadService = DownloadService()
    /**
     * Both values come from the factories once, on first use, and stay fixed for the life of this
     * object.
     */
    private val maxConcurrentLazy = lazy(ConcurrencyLimitFactory())
    private val intervalLazy = lazy(IntervalFactory())

    private fun getMaxConcurrent(): Int {
        return maxConcurrentLazy.value
    }

    private fun getStatsInterval(): Long {
        return intervalLazy.value
    }
    
    private var downloadListener: IDownloadListener? = null
    private var multiListener: IDownloadMultiListener? = null
    private val multiStatus = DownloadMultiStatusInfo()
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so
     * every timer tick runs on that thread.
     */
    private val handler = Handler()
    /**
     * Aggregate size at the previous tick, the baseline for calculateSpeed's increment.
     */
    private var lastDownloadedSize = 0L
    /**
     * Each "enabled" flag records that the caller set the matching value, so startTask overrides a
     * task's own setting only after an explicit call.
     */
    private var throttleEnabled = false
    private var throttleNetSpeed: Long = 0
    private var onlyWifiEnabled = false
    private var onlyWifi = false

    /**
     * Time of the latest task progress callback. Zero means no progress yet, which keeps the stall
     * check from firing before any data arrives.
     */
    private var lastProgressTime = 0L
    private var lastTickTime = 0L
    /**
     * elapsedTime sums the gaps between timer ticks and transferredBytes the bytes moved this
     * session; together they give the average speed reported on success.
     */
    private var elapsedTime = 0L
    private var transferredBytes = 0L
    /**
     * Armed by any tick without a stall and cleared when a restart happens, so a stall triggers at
     * most one restart until progress resumes.
     */
    private var restartTasks = false

    override fun getId(): String {
        return idLazy.value
    }

    override fun start() {
        Timber.w("DownloadMultiTask, start(), ${this}")
        // Creates tasks only when none exist yet, so a resume after pause keeps the same tasks and
        // their queue.
        fillPendingQueue()
        multiStatus.setStatus(1)
        multiStatus.setFailedStatusInfo(null)
        // Totals are filled only while still zero, so a start after pause keeps them. If every
        // expected length is 0, the size is recomputed on each start and progress is never
        // computed.
        if (multiStatus.getTotalFilesCount() == 0) {
            multiStatus.setTotalFilesCount(multiConfig.getConfigList().size)
        }
        if (multiStatus.getTotalSize() == 0L) {
            var size = 0L
            multiConfig.getConfigList().forEach {
                size += it.getExpectFileLength()
            }
            multiStatus.setTotalSize(size)
        }
        multiListener?.onMultiStart(multiStatus)
        // Logging this object calls toString, which computes the id digest on first use.
        Timber.w("DownloadMultiTask, onMultiStart, multiStatus = $multiStatus, $this")
        reportMultiEvent(REPORT_DOWNLOAD_START)
        startProgressTimer()
        // The tasks start last, so one that fails or finishes at once keeps its status.
        runningTasks.values.forEach {
            startTask(it)
        }
    }

    override fun pause() {
        Timber.w("DownloadMultiTask, pause(), ${this}")
        stopProgressTimer()
        runningTasks.values.forEach {
            it.pause()
        }
        multiStatus.setStatus(4)
        multiStatus.setDownloadSpeed(0)
        multiListener?.onMultiPause(multiStatus)
        Timber.w("DownloadMultiTask, onMultiPause, multiStatus = $multiStatus, $this")
        reportMultiEvent(REPORT_DOWNLOAD_PAUSE)
    }

    override fun delete(deleteFile: Boolean) {
        Timber.w("DownloadMultiTask, delete($deleteFile), $this")
        stopProgressTimer()
        runningTasks.values.forEach {
            it.delete(deleteFile)
        }
        finishedTasks.values.forEach {
            it.delete(deleteFile)
        }
        multiStatus.setStatus(5)
        multiStatus.setDownloadedSize(0)
        multiStatus.setDownloadedFilesCount(0)
        multiStatus.setProgress(0f)
        multiStatus.setDownloadSpeed(0)
        multiListener?.onMultiDelete(multiStatus)
        Timber.w("DownloadMultiTask, onMultiDelete, multiStatus = $multiStatus, $this")
        reportMultiEvent(REPORT_DOWNLOAD_CANCEL)
        reset()
    }

    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        throttleEnabled = true
        this.throttleNetSpeed = throttleNetSpeed
        // The overall limit is split evenly across the running tasks; -1 (no limit) stays.
        val taskSpeed = if (throttleNetSpeed != -1L && runningTasks.isNotEmpty()) throttleNetSpeed / runningTasks.size
            else throttleNetSpeed
        runningTasks.values.forEach {
            it.setThrottleNetSpeed(taskSpeed)
        }
    }
    
    override fun setOnlyWifi(onlyWifi: Boolean) {
        // Stored as well as applied, so startTask passes the same setting to tasks created later
        // from the queue.
        onlyWifiEnabled = true
        this.onlyWifi = onlyWifi
        runningTasks.values.forEach {
            it.setOnlyWifi(onlyWifi)
        }
    }
    
    override fun subscribe(downloadListener: IDownloadListener) {
        Timber.w("DownloadMultiTask, subscribe(), $this")
        this.downloadListener = downloadListener
    }
    
    override fun unSubscribe() {
        Timber.w("DownloadMultiTask, unSubscribe(), $this")
        this.downloadListener = null
    }
    
    override fun queryDownloadInfo(): DownloadMultiStatusInfo {
        return multiStatus
    }
    
    override fun subscribeMulti(downloadMultiListener: IDownloadMultiListener) {
        Timber.w("DownloadMultiTask, subscribeMulti(), $this")
        this.multiListener = downloadMultiListener
    }
    
    override fun unSubscribeMulti() {
        Timber.w("DownloadMultiTask, unSubscribeMulti(), $this")
        this.multiListener = null
    }

    /**
     * With limit 2 and five configs, indices 0 and 1 become tasks now and indices 2 to 4 are
     * queued in order.
     */
    private fun fillPendingQueue() {
        if (initialized) {
            return
        }
        initialized = true
        // Up to the concurrency limit tasks are created now, the rest wait in the queue
        multiConfig.getConfigList().forEachIndexed { index, config ->
            if (index < getMaxConcurrent()) {
                createTask(config)
            } else {
                pendingConfigs.offer(config)
            }
        }
    }

    private fun createTask(config: DownloadConfig): IDownloadTask {
        // Auto resume is turned off so that only this class restarts tasks.
        config.setAutoResume(false)
        // The key joins the URL and the current time, so starting the same URL again after a reset
        // gets a new key.
        val taskKey = "${config.getUrl()}_${System.currentTimeMillis()}"
        config.setTaskKey(taskKey)
        val task = downloadService.obtainDownloadTask(config) as DownloadTask
        task.setTaskKey(taskKey)
        runningTasks[taskKey] = task
        return task
    }
    
    private fun buildStatusJson(): JSONObject {
        val json = JSONObject()
        json.put(KEY_DOWNLOADED_SIZE, multiStatus.getDownloadedSize())
        json.put(KEY_TOTAL_SIZE, multiStatus.getTotalSize())
        json.put(KEY_DOWNLOADED_FILES_COUNT, multiStatus.getDownloadedFilesCount())
        json.put(KEY_TOTAL_FILES_COUNT, multiStatus.getTotalFilesCount())
        json.put(KEY_ONLY_WIFI, onlyWifi)
        json.put(KEY_THROTTLE_NET_SPEED, throttleNetSpeed)
        return json
    }
    
    /**
     * Logs a common monitor event with the aggregate counts and settings.
     */
    private fun reportMultiEvent(status: String) {
        val json = buildStatusJson()
        json.put(KEY_STATUS, status)
        if (REPORT_DOWNLOAD_SUCCESS == status) {
            // Average speed in MB/s over the measured download time
            val speed = if (elapsedTime != 0L) (transferredBytes * 1000f / (elapsedTime * 1024f * 1024f)) else 0f
            json.put(KEY_DOWNLOAD_SPEED, speed)
        }
        ModuleManager.getService(ISdkMonitorLogService::class.java)
            ?.monitorEvent(DOWNLOAD_MULTI_COMMON, json, null, null)
    }
    
    private fun reportFailed() {
        // Without stored failure info the event carries only the aggregate counts and settings.
        val json = buildStatusJson()
        val errorStatusInfo = multiStatus.getFailedStatusInfo()
        errorStatusInfo?.let {
            json.put(KEY_STATUS, it.getErrorCode().toString())
            json.put(KEY_ERROR_MSG, it.getErrorMsg())
            json.put(KEY_EXTRA_STATUS, it.getExtraErrorCode().toString())
            json.put(KEY_EXTRA_ERROR_MSG, it.getExtraErrorMsg())
            json.put(KEY_URL, it.getUrl())
            json.put(KEY_FILE_PATH, it.getFilePath())
            json.put(KEY_FILE_NAME, it.getFileName())
        }
        ModuleManager.getService(ISdkMonitorLogService::class.java)
            ?.monitorEvent(DOWNLOAD_MULTI_FAILED, json, null, null)
    }

    /**
     * Runs under the runningTasks lock also taken by onSuccess, which calls this while holding it;
     * the lock is reentrant. A replacement task is already in runningTasks, so the split counts
     * it.
     */
    private fun startTask(task: IDownloadTask) {
        if (throttleEnabled) {
            synchronized(runningTasks) {
                var taskSpeed = throttleNetSpeed
                if (taskSpeed != -1L && runningTasks.isNotEmpty()) {
                    taskSpeed /= runningTasks.size
                }
                task.setThrottleNetSpeed(taskSpeed)
            }
        }
        if (onlyWifiEnabled) {
            task.setOnlyWifi(onlyWifi)
        }
        task.subscribe(listener)
        task.start()
    }

    /**
     * Shared by every task. Each callback first forwards to the per-file subscriber and then
     * updates the group state.
     */
    private val listener = object : IDownloadListener {
        override fun onStart(statusInfo: DownloadStatusInfo) {
            downloadListener?.onStart(statusInfo)
            updateProgress(statusInfo)
        }

        override fun onPause(statusInfo: DownloadStatusInfo) {
            downloadListener?.onPause(statusInfo)
        }

        override fun onDelete(statusInfo: DownloadStatusInfo) {
            downloadListener?.onDelete(statusInfo)
        }

        override fun onProgress(statusInfo: DownloadStatusInfo) {
            // Feeds the stall check in the progress timer.
            lastProgressTime = System.currentTimeMillis()
            downloadListener?.onProgress(statusInfo)
            updateProgress(statusInfo)
        }

        override fun onSuccess(statusInfo: DownloadStatusInfo) {
            downloadListener?.onSuccess(statusInfo)
            updateProgress(statusInfo)
            synchronized(runningTasks) {
                runningTasks[statusInfo.getTaskId()]?.let {
                    // A repeated success callback for the same task counts the file only once.
                    if (!finishedTasks.containsKey(statusInfo.getTaskId())) {
                        finishedTasks[statusInfo.getTaskId()] = it
                        incrementFinishedCount()
                    }
                    // Removal happens before polling the queue, so the replacement task's throttle
                    // share is computed with the finished task already gone.
                    runningTasks.remove(statusInfo.getTaskId())
                    // A finished task frees a slot for the next queued config
                    pendingConfigs.poll()?.let { config ->
                        startTask(createTask(config))
                    }
                }
            }
            synchronized(multiStatus) {
                // Only when nothing runs and nothing waits is the whole group reported successful, once.
                if (runningTasks.isEmpty() && pendingConfigs.isEmpty() && multiStatus.getStatus() != 2) {
                    stopProgressTimer()
                    multiStatus.setStatus(2)
                    multiStatus.setProgress(1f)
                    multiStatus.setDownloadSpeed(0)
                    multiListener?.onMultiSuccess(multiStatus)
                    Timber.w("DownloadMultiTask, onMultiSuccess, multiStatus = $multiStatus, $this")
                    reportMultiEvent(REPORT_DOWNLOAD_SUCCESS)
                }
            }
        }

        override fun onFailed(statusInfo: DownloadStatusInfo) {
            // The timer stops before the status becomes failed, since a tick would otherwise
            // rewrite it as running.
            stopProgressTimer()
            downloadListener?.onFailed(statusInfo)
            synchronized(multiStatus) {
                if (multiStatus.getStatus() == 3) {
                    // Returns from onFailed entirely. A later failure is only forwarded to the
                    // per-file subscriber and does not report again or pause again.
                    return
                }
                multiStatus.setStatus(3)
                multiStatus.setFailedStatusInfo(statusInfo)
                multiListener?.onMultiFailed(multiStatus)
                Timber.w("DownloadMultiTask, onMultiFailed, multiStatus = $multiStatus, $this")
            }
            reportFailed()
            // Every remaining task is paused, including the failed one, which stays in
            // runningTasks.
            runningTasks.values.forEach {
                it.pause()
            }
        }
    }

    /**
     * Locked on this object because callbacks from several tasks may update the shared totals.
     */
    @Synchronized
    private fun updateProgress(info: DownloadStatusInfo) {
        val downloadedSize = info.getDownloadedSize()
        val prev = downloadedSizes[info.getTaskId()]
        // A task's first report adds its whole size to the aggregate but 0 to transferredBytes, so
        // bytes already on disk count toward progress and not toward speed. E.g. first report 400
        // adds 400 and 0; next report 650 adds 250 to both.
        val increment = if (prev != null) downloadedSize - prev else downloadedSize
        multiStatus.setDownloadedSize(multiStatus.getDownloadedSize() + increment)
        val byteIncrement = if (prev != null) downloadedSize - prev else 0L
        transferredBytes += byteIncrement
        downloadedSizes[info.getTaskId()] = downloadedSize
    }

    private fun startProgressTimer() {
        // The baseline starts at the current aggregate, so bytes downloaded before this start do
        // not appear as speed on the first tick.
        lastDownloadedSize = multiStatus.getDownloadedSize()
        // Zero makes the first tick skip the elapsed-time update, so the pause gap before a
        // restart is not counted.
        lastTickTime = 0
        handler.postDelayed(object : Runnable {
            override fun run() {
                val currentTime = System.currentTimeMillis()
                // Restart the tasks once when no progress arrived for more than 3 seconds
                if (multiStatus.getStatus() == 1 && lastProgressTime > 0 && currentTime - lastProgressTime > 3000) {
                    if (restartTasks) {
                        Timber.w("DownloadMultiTask, onMultiProgress, restart tasks")
                        restartTasks = false
                        runningTasks.values.forEach {
                            it.start()
                        }
                    }
                } else {
                    restartTasks = true
                }
                if (lastTickTime > 0) {
                    elapsedTime += currentTime - lastTickTime
                }
                lastTickTime = currentTime
                // Every tick forces the running status, so the timer must be stopped before pause,
                // delete, success or failure set their own status. A success or failure on a task's
                // thread during a tick ends the loop at the next one.
                synchronized(multiStatus) {
                    if (multiStatus.getStatus() == 2 || multiStatus.getStatus() == 3) {
                        // Returning here skips the repost, which ends the loop.
                        return
                    }
                    multiStatus.setStatus(1)
                }
                if (multiStatus.getTotalSize() != 0L) {
                    // E.g. 300 of 1200 bytes gives 0.25. The cap holds progress at 1 when files
                    // exceed their expected length.
                    val progress = (multiStatus.getDownloadedSize() * 1.0 / multiStatus.getTotalSize()).toFloat()
                    multiStatus.setProgress(minOf(progress, 1f))
                }
                multiStatus.setDownloadSpeed(calculateSpeed())
                multiListener?.onMultiProgress(multiStatus)
                // Reposts itself; stopProgressTimer clears every callback on this handler.
                handler.postDelayed(this, getStatsInterval())
            }
        }, getStatsInterval())
    }

    private fun stopProgressTimer() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun incrementFinishedCount() {
        synchronized(multiStatus) {
            multiStatus.setDownloadedFilesCount(multiStatus.getDownloadedFilesCount() + 1)
        }
    }

    // Bytes per second, averaged over the samples of the last second
    private fun calculateSpeed(): Long {
        val total = multiStatus.getDownloadedSize()
        val increment = total - lastDownloadedSize
        lastDownloadedSize = total
        // The window keeps about one second of ticks: a 250 ms interval keeps 4 samples. An
        // interval above 1000 ms gives a count of 0, so the window holds only the newest sample.
        val sampleCount = 1000L / getStatsInterval()
        if (speedSamples.size.toLong() >= sampleCount) {
            speedSamples.poll()
        }
        speedSamples.offer(increment)
        var sum = 0L
        for (value in speedSamples) {
            sum += value
        }
        // The mean increment per tick scaled to one second; e.g. samples 10, 20, 30, 40 at 250 ms
        // give 100 * 1000 / 250 / 4 = 100 bytes.
        return if (speedSamples.isEmpty()) 0 else sum * 1000 / getStatsInterval() / speedSamples.size
    }

    /**
     * Called after delete. With initialized false, the next start creates fresh tasks from the
     * full config list; the totals in multiStatus are kept.
     */
    private fun reset() {
        downloadedSizes.clear()
        speedSamples.clear()
        throttleNetSpeed = 0
        throttleEnabled = false
        onlyWifi = false
        onlyWifiEnabled = false
        lastDownloadedSize = 0
        lastProgressTime = 0
        initialized = false
        runningTasks.clear()
        finishedTasks.clear()
        pendingConfigs.clear()
        lastTickTime = 0
        elapsedTime = 0
        transferredBytes = 0
    }
    
    override fun toString(): String {
        return "DownloadMultiTask(id=${idLazy.value})"
    }

    /**
     * The event names and JSON field names used for the monitor events.
     */
    companion object {
        internal const val REPORT_DOWNLOAD_START = "download_start"
        internal const val REPORT_DOWNLOAD_SUCCESS = "download_success"
        internal const val REPORT_DOWNLOAD_PAUSE = "download_pause"
        internal const val REPORT_DOWNLOAD_CANCEL = "download_cancel"
        private const val DOWNLOAD_MULTI_COMMON = "download_multi_common"
        private const val DOWNLOAD_MULTI_FAILED = "download_multi_failed"
        private const val KEY_DOWNLOADED_SIZE = "downloaded_size"
        private const val KEY_TOTAL_SIZE = "total_size"
        private const val KEY_DOWNLOADED_FILES_COUNT = "downloaded_files_count"
        private const val KEY_TOTAL_FILES_COUNT = "total_files_count"
        private const val KEY_DOWNLOAD_SPEED = "download_speed"
        private const val KEY_ONLY_WIFI = "only_wifi"
        private const val KEY_THROTTLE_NET_SPEED = "throttle_net_speed"
        private const val KEY_STATUS = "status"
        private const val KEY_ERROR_MSG = "error_msg"
        private const val KEY_EXTRA_STATUS = "extra_status"
        private const val KEY_EXTRA_ERROR_MSG = "extra_error_msg"
        private const val KEY_URL = "url"
        private const val KEY_FILE_PATH = "file_path"
        private const val KEY_FILE_NAME = "file_name"
    }

    fun getMultiConfig(): DownloadMultiConfig = multiConfig
}
