// Stand-in for the game SDK framework's network service (the host program): a retrofit for a base URL.
package com.bytedance.ttgame.framework.module.network

import com.bytedance.retrofit2.Retrofit

interface IRetrofitService {
    fun createNewRetrofit(baseUrl: String): Retrofit
}

class RetrofitService : IRetrofitService {
    override fun createNewRetrofit(baseUrl: String) = Retrofit(baseUrl)
}
