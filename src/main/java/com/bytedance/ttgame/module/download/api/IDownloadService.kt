package com.bytedance.ttgame.module.download.api

import com.bytedance.ttgame.framework.module.spi.IService

/**
 * Tasks are addressed by their url string. callback defaults to null, so startDownload can run
 * with no listener.
 */
interface IDownloadService: IService {

    /**
     * 开始下载任务
     */
    fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener? = null):Int

    /**
     * 暂停下载任务
     *
     * @param url 该下载任务的唯一标识
     */
    fun pauseDownload(url: String):Int

    /**
     * 恢复下载任务
     *
     * @param url 该下载任务的唯一标识
     */
    fun resumeDownload(url: String):Int

    /**
     * 取消下载任务并删除任务和已下载的文件
     *
     * @param url 该下载任务的唯一标识
     */
    fun deleteDownload(url: String):Int

    /**
     * 查询当前下载信息
     *
     * @param url 该下载任务的唯一标识
     * @return DownloadData 返回下载信息
     */
    fun queryDownloadInfo(url: String): DownloadData?

    /**
     * 设置并发下载任务的最大数量
     *
     * @return 是否设置成功
     */
    fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean

    /**
     * 查询最大并发下载数量
     *
     */
    fun getDownlodingTaskCountMax(): Int

    /**
     * set download net speed.
     */
    fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long)
}
