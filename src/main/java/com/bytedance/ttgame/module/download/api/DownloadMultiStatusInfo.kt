/*
 * Holds a group's counters as mutable fields, each with a plain getter and setter, so whoever owns
 * the group can update one object in place and pass it to listeners. Being a data class, it gets
 * copy(), equals() and a toString() that prints every field. copy() is shallow, so a copy still
 * shares the same failedStatusInfo object.
 */
package com.bytedance.ttgame.module.download.api

/**
 * The status of a group: 1 running, 2 succeeded, 3 failed, 4 paused, 5 deleted.
 */
data class DownloadMultiStatusInfo(
    private var status: Int = 0,
    private var totalFilesCount: Int = 0,
    private var downloadedFilesCount: Int = 0,
    private var totalSize: Long = 0,
    private var downloadedSize: Long = 0,
    private var progress: Float = 0f,
    private var downloadSpeed: Long = 0,
    private var failedStatusInfo: DownloadStatusInfo? = null
) {
    fun getStatus(): Int = status

    /**
     * Nothing checks the value against the codes 1 to 5 above; the default 0 is none of them.
     */
    fun setStatus(status: Int) {
        this.status = status
    }

    fun getTotalFilesCount(): Int = totalFilesCount

    fun setTotalFilesCount(totalFilesCount: Int) {
        this.totalFilesCount = totalFilesCount
    }

    fun getDownloadedFilesCount(): Int = downloadedFilesCount

    fun setDownloadedFilesCount(downloadedFilesCount: Int) {
        this.downloadedFilesCount = downloadedFilesCount
    }

    fun getTotalSize(): Long = totalSize

    fun setTotalSize(totalSize: Long) {
        this.totalSize = totalSize
    }

    fun getDownloadedSize(): Long = downloadedSize

    fun setDownloadedSize(downloadedSize: Long) {
        this.downloadedSize = downloadedSize
    }

    fun getProgress(): Float = progress

    fun setProgress(progress: Float) {
        this.progress = progress
    }

    /** Bytes per second. */
    fun getDownloadSpeed(): Long = downloadSpeed

    fun setDownloadSpeed(downloadSpeed: Long) {
        this.downloadSpeed = downloadSpeed
    }

    fun getFailedStatusInfo(): DownloadStatusInfo? = failedStatusInfo

    /**
     * The failure and the status code are set separately, so a caller that fails a group sets
     * both.
     */
    fun setFailedStatusInfo(failedStatusInfo: DownloadStatusInfo?) {
        this.failedStatusInfo = failedStatusInfo
    }
}
