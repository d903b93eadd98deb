/*
 * Carries one file task's snapshot in read-only fields. DownloadTask fills filePath with the save
 * directory rather than the joined path, and sets the error fields only on failure, leaving 0 and
 * null otherwise.
 */
package com.bytedance.ttgame.module.download.api

/**
 * The status of one file's task, as its callbacks report it.
 */
data class DownloadStatusInfo(
    private val taskId: String,
    private val url: String,
    private val filePath: String,
    private val fileName: String,
    private val downloadedSize: Long,
    private val errorCode: Int = 0,
    private val errorMsg: String? = null,
    private val extraErrorCode: Int = 0,
    private val extraErrorMsg: String? = null
) {
    fun getTaskId(): String = taskId

    fun getUrl(): String = url

    fun getFilePath(): String = filePath

    fun getFileName(): String = fileName

    fun getDownloadedSize(): Long = downloadedSize

    fun getErrorCode(): Int = errorCode

    fun getErrorMsg(): String? = errorMsg

    fun getExtraErrorCode(): Int = extraErrorCode

    fun getExtraErrorMsg(): String? = extraErrorMsg
}
