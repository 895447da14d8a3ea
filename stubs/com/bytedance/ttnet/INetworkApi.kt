// Stand-in for the maker's ttnet library: the download API, a streamed GET of a path on a base URL.
package com.bytedance.ttnet

import app.main.HttpHeaderPair
import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.TypedInput
import com.bytedance.retrofit2.http.AddCommonParam
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.HeaderList
import com.bytedance.retrofit2.http.QueryMap
import com.bytedance.retrofit2.http.Url
import com.bytedance.ttnet.http.RequestContext

interface INetworkApi {
    @GET("")
    fun downloadFile(
        @AddCommonParam addCommonParams: Boolean,
        maxLength: Int,
        @Url path: String,
        @QueryMap queryMap: Map<String, String>,
        @HeaderList headers: List<HttpHeaderPair>,
        requestContext: RequestContext
    ): Call<TypedInput>?
}
