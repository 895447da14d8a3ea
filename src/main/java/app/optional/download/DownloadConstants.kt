/*
 * Constants shared by the download module: log tag, storage directory name, progress range and
 * update interval, error identifiers, retry limits, and the monitoring event name with the JSON
 * keys of its payload.
 */
@file:JvmName("DownloadConstants")

package app.optional.download

const val LOG_TAG = "Download_Module"
const val DIR_NAME = "download"
const val FILE_NAME_KEY = "file_name"
/**
 * Progress is a fraction, so 0.0 means nothing done and 1.0 means complete.
 */
const val MIN_PROGRESS = 0.0f
const val MAX_PROGRESS = 1.0f
const val PROGRESS_INTERVAL_MS = 1000

const val ERROR_NO_FILE_PATH = "error_no_file_path"
const val ERROR_NOT_RESUME = "error_not_resume"
const val ERROR_MAX_TASK_COUNT = "error_max_task_count"
const val ERROR_REPEAT_TASK = "error_repeat_task"
const val ERROR_INSUFFICIENT_SPACE = "error_insufficient_space"
const val ERROR_NETWORK_NOT_AVAILABLE = "error_network_not_available"
const val ERROR_ONLY_WIFI = "error_only_wifi"
const val ERROR_HTTP_DATA = "error_http_data"
const val ERROR_HTTPS_DATA = "error_https_data"
const val ERROR_UNKNOWN = "error_unknown"

const val MAX_RETRY_COUNT = 5
const val RETRY_COUNT = 3

/**
 * Used by DownloadUtils.reportDownloadStatus together with the keys below.
 */
const val EVENT_DOWNLOAD_STATUS = "gsdk_download_status_all"
const val KEY_STATUS = "status"
const val KEY_EXTRA = "extra"
const val KEY_URL = "url"
const val KEY_SDK_OPEN_ID = "sdk_open_id"
const val KEY_ERROR_CODE = "error_code"
const val KEY_ERROR_MSG = "error_msg"
