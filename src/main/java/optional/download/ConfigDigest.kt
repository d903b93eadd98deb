package optional.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.ss.android.socialbase.downloader.utils.DownloadUtils

/**
 * Hashes the list's text form, like "[url, dir, f1, 40000]", so equal values give equal digests.
 */
object ConfigDigest {

    /** What the caller gives: url, save path, file name and expected length; not the task key or auto-resume. */
    fun digestOf(config: DownloadConfig): String = DownloadUtils.md5Hex(
        listOf(config.getUrl(), config.getSavePath(), config.getFileName(), config.getExpectFileLength()).toString()
    ) ?: ""
}
