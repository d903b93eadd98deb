package com.bytedance.ttgame.module.download.api

/**
 * Hands out the task that downloads one file.
 */
interface IDownloadService {

    /**
     * Starts nothing; the caller calls start on the task.
     */
    fun obtainDownloadTask(config: DownloadConfig): IDownloadTask
}
