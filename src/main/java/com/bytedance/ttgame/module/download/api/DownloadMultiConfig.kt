package com.bytedance.ttgame.module.download.api

/**
 * The files that are downloaded together as one group.
 */
class DownloadMultiConfig(private val configList: List<DownloadConfig>) {

    /**
     * Equal lists give equal group ids, as the tests check.
     */
    fun getConfigList(): List<DownloadConfig> = configList
}
