/*
 * Declares the backend's endpoints as suspend functions that Retrofit turns into HTTP calls.
 * RetrofitClient builds the single implementation from its baseUrl, and Gson maps each JSON reply
 * onto the data classes in Models. A torrent's id goes into the path, and the feedback,
 * download-status and flag calls identify the device by a query parameter.
 */
package com.telrito.app.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The backend's HTTP API. */
interface TorrentApi {
    /**
     * The query parameters are sent in this order, e.g. search?q=x&limit=20&premium=false.
     */
    @GET("search")
    suspend fun search(@Query("q") query: String, @Query("limit") limit: Int, @Query("premium") usePremium: Boolean): SearchResponse

    @GET("torrents")
    suspend fun getAllTorrents(): List<TorrentResult>

    @GET("torrents/{id}/files")
    suspend fun getTorrentFiles(@Path("id") torrentId: String): TorrentFilesResponse

    @POST("unlock")
    suspend fun unlockLink(@Body request: UnlockLinkRequest): UnlockLinkResponse

    @POST("debrid/upload")
    suspend fun uploadToDebrid(@Body request: DebridUploadRequest): DebridUploadResponse

    @GET("debrid/{id}/link")
    suspend fun getDebridDownloadLink(@Path("id") torrentId: String): DebridDownloadResponse

    @GET("debrid/{id}/status")
    suspend fun getDebridStatus(@Path("id") torrentId: String): DebridStatus

    @GET("download-status")
    suspend fun getDownloadStatus(@Query("device") deviceInfo: String): DownloadStatus

    @GET("feedback/eligibility")
    suspend fun canSubmitFeedback(@Query("device") deviceInfo: String): FeedbackEligibility

    @POST("feedback/quick")
    suspend fun sendQuickFeedback(@Body request: QuickFeedbackRequest): MessageResponse

    @POST("feedback/detailed")
    suspend fun sendDetailedFeedback(@Body request: DetailedFeedbackRequest): MessageResponse

    /**
     * Retrofit leaves a null deviceId out of the query, so the flags are asked for with no device.
     */
    @GET("feature-flags")
    suspend fun getFeatureFlags(@Query("deviceId") deviceId: String?): FeatureFlags
}
