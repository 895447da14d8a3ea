// Stand-in for the maker's downloader library: a failed download's error.
package com.ss.android.socialbase.downloader.exception

class BaseException(val errorCode: Int, val errorMessage: String) : Exception(errorMessage)
