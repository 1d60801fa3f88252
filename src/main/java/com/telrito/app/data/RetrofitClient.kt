package com.telrito.app.data

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /** Set from the backend_url setting by TelriToApp before the first call. */
    var baseUrl = "http://localhost:8787/"

    val api: TorrentApi by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TorrentApi::class.java)
    }
}
