/*
 * Groups integer error codes by range: the 1000s for task and request problems, 2100 for disk
 * space, the 2200s for network, the 2300s for http/https rules, and 9999 for anything else.
 */
package com.bytedance.ttgame.module.download.api

object ErrorCode {
    const val ERROR_NO_FILE_PATH = 1000 //没有指定文件路径
    const val ERROR_REPEAT_TASK = 1001 //该url的下载任务已经存在
    const val ERROR_MAX_TASK_COUNT = 1002
    const val ERROR_NOT_RESUME = 1003 // 需要暂停任务时请先暂停再恢复
    const val ERROR_INSUFFICIENT_SPACE = 2100 //剩余磁盘空间不足
    const val ERROR_NETWORK_NOT_AVAILABLE = 2200 //无网络
    const val ERROR_ONLY_WIFI = 2201 //当前不是wifi
    const val ERROR_HTTP_DATA =
        2300 //不允许使用http下载，建议修改下载url为https
    const val ERROR_HTTPS_DATA = 2301 // 要求使用http下载
    const val ERROR_UNKNOWN = 9999 // 未知错误
}
