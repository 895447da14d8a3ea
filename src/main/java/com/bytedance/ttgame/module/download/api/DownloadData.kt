package com.bytedance.ttgame.module.download.api

/**
 * One task's snapshot, as returned by IDownloadService.queryDownloadInfo.
 */
data class DownloadData(
    val urlKey: String, // url
    val downLoadStatus: Int, // 下载状态
    val inputFileName: String, // 文件名
    val downloadedSize: Long, // 已下载长度
    val totalSize: Long // 总长度
)
