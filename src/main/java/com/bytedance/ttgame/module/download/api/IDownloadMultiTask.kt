package com.bytedance.ttgame.module.download.api

/**
 * The download of a group of files as one task.
 */
interface IDownloadMultiTask {

    /**
     * Two groups built from equal config lists have the same id.
     */
    fun getId(): String

    fun start()

    fun pause()

    fun delete(deleteFile: Boolean)

    /** Bytes per second for the whole group; -1 means no limit. */
    fun setThrottleNetSpeed(throttleNetSpeed: Long)

    fun setOnlyWifi(onlyWifi: Boolean)

    fun subscribe(downloadListener: IDownloadListener)

    /**
     * After this no file callback reaches the old listener.
     */
    fun unSubscribe()

    fun queryDownloadInfo(): DownloadMultiStatusInfo

    fun subscribeMulti(downloadMultiListener: IDownloadMultiListener)

    fun unSubscribeMulti()
}
