// Stand-in for the downloader library's utilities: the one that the project calls.
package com.ss.android.socialbase.downloader.utils

import java.security.MessageDigest

object DownloadUtils {

    /** The MD5 digest of the string's UTF-8 bytes, as 32 lower-case hex digits. */
    fun md5Hex(string: String): String? =
        MessageDigest.getInstance("MD5").digest(string.toByteArray()).joinToString("") { "%02x".format(it) }
}
