package com.bytedance.ttgame.module.download.api

/**
 * The download of one file.
 */
interface IDownloadTask {

    /**
     * Calling it again drops the running transfer and resumes from the bytes on disk.
     */
    fun start()

    fun pause()

    fun delete(deleteFile: Boolean)

    /** Bytes per second; zero or less means no limit. */
    fun setThrottleNetSpeed(throttleNetSpeed: Long)

    fun setOnlyWifi(onlyWifi: Boolean)

    fun subscribe(downloadListener: IDownloadListener)
}
