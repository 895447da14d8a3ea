/*
 * Collects download settings through a chained Builder and turns them into a DownloadConfig. Each
 * Builder setter stores one value and returns the same Builder, and build() hands the Builder to
 * the private constructor, which reads every value once into the config's own properties. Because
 * the constructor is private, build() is the only way to create a config.
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context

/**
 * @property fileName 文件保存名
 * @property filePath 文件保存路径
 * @property md5Value 文件的md5值
 * @property urlList 多url下载
 * @property expectFileLength 期望的文件长度
 */
class DownloadConfig private constructor(
    builder: Builder
) {
    var context = builder.context
    var url = builder.url
    var fileName = builder.mFileName
    var filePath = builder.mFilePath
    var md5Value = builder.mMD5Value
    /**
     * This is the only property declared val, so it cannot be reassigned; it refers to the same
     * list object that was given to setUrlList.
     */
    val urlList = builder.mUrlList
    var expectFileLength = builder.mExpectFileLength
    var onlyWifi = builder.mOnlyWifi
    var throttleNetSpeed = builder.mThrottleNetSpeed

    /**
     * Context and url must be given up front; all other settings are optional and keep their
     * defaults of null, 0 or false.
     */
    class Builder(val context: Context, val url: String) {
        var mFileName: String? = null
            private set
        var mFilePath: String? = null
            private set
        var mMD5Value: String? = null
            private set
        var mUrlList: List<String>? = null
            private set
        var mExpectFileLength = 0L
            private set
        var mOnlyWifi = false
            private set
        var mThrottleNetSpeed = 0L
            private set

        fun setFileName(fileName: String?): Builder {
            this.mFileName = fileName
            return this
        }

        fun setMD5(md5Value: String?): Builder {
            this.mMD5Value = md5Value
            return this
        }

        fun setFilePath(filePath: String?): Builder {
            this.mFilePath = filePath
            return this
        }

        fun setUrlList(urlList: List<String>?): Builder {
            this.mUrlList = urlList
            return this
        }

        fun setExpectFileLength(expectFileLength: Long): Builder {
            this.mExpectFileLength = expectFileLength
            return this
        }

        fun setOnlyWifi(onlyWifi: Boolean): Builder {
            this.mOnlyWifi = onlyWifi
            return this
        }

        fun setThrottleNetSpeed(throttleNetSpeed: Long): Builder {
            this.mThrottleNetSpeed = throttleNetSpeed
            return this
        }

        /**
         * Each call makes a new config from the current values, so one Builder can produce several
         * configs.
         */
        fun build(): DownloadConfig {
            return DownloadConfig(this)
        }
    }

}
