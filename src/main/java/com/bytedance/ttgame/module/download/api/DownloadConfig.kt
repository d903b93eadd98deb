package com.bytedance.ttgame.module.download.api

/**
 * One file of a download: where it comes from, where it is saved and how long it is expected to be.
 */
class DownloadConfig(
    private val url: String,
    private val savePath: String,
    private val fileName: String,
    private val expectFileLength: Long
) {
    /**
     * Set here but left out of the group's digest, which uses only the four constructor values.
     */
    private var autoResume = true
    private var taskKey: String? = null

    fun getUrl(): String = url

    fun getSavePath(): String = savePath

    fun getFileName(): String = fileName

    fun getExpectFileLength(): Long = expectFileLength

    fun setAutoResume(autoResume: Boolean) {
        this.autoResume = autoResume
    }

    fun setTaskKey(taskKey: String) {
        this.taskKey = taskKey
    }
}
