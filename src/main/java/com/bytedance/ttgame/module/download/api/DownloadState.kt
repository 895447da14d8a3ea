package com.bytedance.ttgame.module.download.api

/**
 * These are plain Ints, so keep them distinct and never renumber existing ones.
 */
object DownloadState {
    const val DOWNLOAD_INIT = 0 // 下载初始化
    const val DOWNLOAD_ING = 1 // 正在下载
    const val DOWNLOAD_SUCCESS = 2 // 下载成功
    const val DOWNLOAD_FAILED = 3 // 下载失败
    const val DOWNLOAD_PAUSE = 4 // 暂停下载
    const val DOWNLOAD_DELETE = 5 // 删除下载
    const val DOWNLOAD_RETRY = 6 // retry download

    // delayed retry download
    const val DOWNLOAD_DELAY_RETRY = 7
}
