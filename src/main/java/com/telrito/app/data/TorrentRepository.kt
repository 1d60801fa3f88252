/*
 * Wraps the shared remote API client for torrent search, file listing, link unlocking, debrid
 * upload, status and download links, feedback and feature flags. Each method forwards straight to
 * the api object read from RetrofitClient when the repository is built. The Result-returning
 * methods turn any thrown Exception into Result.failure. The download-status, feedback and
 * feature-flag methods return the raw response, so their exceptions reach the caller.
 */
package com.telrito.app.data

class TorrentRepository {
    /**
     * Every method in the class goes through this one client, captured once per repository
     * instance.
     */
    private val api = RetrofitClient.api

    /**
     * With defaults, a call like searchTorrents("x") asks for up to 100 non-premium results. A
     * network or parsing exception comes back as Result.failure instead of being thrown.
     */
    suspend fun searchTorrents(query: String, limit: Int = 100, usePremium: Boolean = false): Result<SearchResponse> {
        return try {
            val response = api.search(query, limit, usePremium)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getAllTorrents(): Result<List<TorrentResult>> {
        return try {
            Result.success(api.getAllTorrents())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getTorrentFiles(torrentId: String): Result<TorrentFilesResponse> {
        return try {
            val response = api.getTorrentFiles(torrentId)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun unlockLink(link: String): Result<UnlockLinkResponse> {
        return try {
            val request = UnlockLinkRequest(link)
            val response = api.unlockLink(request)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun uploadToDebrid(magnetLink: String, deviceInfo: String): Result<DebridUploadResponse> {
        return try {
            val request = DebridUploadRequest(magnetLink, deviceInfo)
            val response = api.uploadToDebrid(request)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getDebridDownloadLink(torrentId: String): Result<DebridDownloadResponse> {
        return try {
            val response = api.getDebridDownloadLink(torrentId)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getDebridStatus(torrentId: String): Result<DebridStatus> {
        return try {
            val response = api.getDebridStatus(torrentId)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Not wrapped in Result, so callers must catch exceptions themselves; the same holds for both
     * feedback methods and getFeatureFlags.
     */
    suspend fun getDownloadStatus(deviceInfo: String): DownloadStatus {
        return api.getDownloadStatus(deviceInfo)
    }

    suspend fun canSubmitFeedback(deviceInfo: String): FeedbackEligibility {
        return api.canSubmitFeedback(deviceInfo)
    }

    suspend fun sendQuickFeedback(request: QuickFeedbackRequest): MessageResponse {
        return api.sendQuickFeedback(request)
    }

    suspend fun sendDetailedFeedback(request: DetailedFeedbackRequest): MessageResponse {
        return api.sendDetailedFeedback(request)
    }

    // Probes the search endpoint with a minimal query to read the current smartlink URL
    suspend fun checkSmartlinkStatus(): Result<String?> {
        // A successful search with no smartlinkUrl yields Result.success(null), which differs from
        // a failed request.
        return try {
            val response = api.search("test", limit = 1, usePremium = false)
            Result.success(response.smartlinkUrl)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * When deviceId is left null, it is passed to the API unchanged.
     */
    suspend fun getFeatureFlags(deviceId: String? = null): FeatureFlags {
        return api.getFeatureFlags(deviceId)
    }
}
