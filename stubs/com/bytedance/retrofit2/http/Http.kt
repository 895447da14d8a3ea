// Stand-in for the maker's retrofit library: the request annotations that the module's APIs use.
package com.bytedance.retrofit2.http

annotation class GET(val value: String)
annotation class Query(val value: String)
annotation class QueryMap
annotation class HeaderList
annotation class Url
annotation class AddCommonParam
