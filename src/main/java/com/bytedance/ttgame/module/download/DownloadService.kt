/*
 * Hands each config to a new DownloadTask, so every call returns a fresh task for that one file.
 */
package com.bytedance.ttgame.module.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask

import optional.download.DownloadTask

class DownloadService : IDownloadService {

    override fun obtainDownloadTask(config: DownloadConfig): IDownloadTask = DownloadTask(config)
}
