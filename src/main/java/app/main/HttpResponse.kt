package app.main

import com.bytedance.retrofit2.Response
import com.bytedance.retrofit2.TypedInput

/**
 * 下载请求的响应，body 为下载的数据流
 */
typealias HttpResponse = Response<TypedInput>
