package com.telrito.app.data

/** One search result; what a result card shows. */
data class TorrentResult(
    val name: String,
    val magnetLink: String,
    val size: Long,
    val seeders: Int,
    val date: String,
    val source: String
)

data class SearchResponse(val results: List<TorrentResult>, val smartlinkUrl: String?)

data class TorrentFile(val name: String, val size: Long, val link: String)

data class TorrentFilesResponse(val files: List<TorrentFile>)

data class UnlockLinkRequest(val link: String)

data class UnlockLinkResponse(val directLink: String?)

data class DebridUploadRequest(val magnetLink: String, val deviceInfo: String)

/** id is the debrid service's id of the uploaded torrent. */
data class DebridUploadResponse(val success: Boolean, val id: String?, val message: String?)

data class DebridDownloadResponse(val success: Boolean, val downloadLink: String?, val fileName: String?, val error: String?)

data class DebridStatus(
    val status: String,
    val downloadLink: String?,
    val progress: Int,
    val speed: Long,
    val error: String?
)

/** A download sent to the debrid service, as PreferencesManager stores it; torrentId is the service's id. */
data class DebridDownload(
    val torrentId: String,
    val magnetLink: String,
    val fileName: String?,
    val fileSize: Long,
    val status: String,
    val progress: Int,
    val downloadSpeed: Long,
    val downloadLink: String?,
    val error: String?,
    val addedAt: Long,
    val shareLinks: Map<String, String>,
    val isGeneratingLinks: Boolean
)

/** This device's downloads: how many it made today and how many it may make. */
data class DownloadStatus(val deviceInfo: String, val downloadsToday: Int, val dailyLimit: Int, val canDownload: Boolean)

data class FeedbackEligibility(val canSubmit: Boolean, val message: String?)

data class QuickFeedbackRequest(val deviceInfo: String, val rating: Int)

data class DetailedFeedbackRequest(val deviceInfo: String, val rating: Int, val message: String)

data class MessageResponse(val message: String)

data class FeatureFlags(val expressDownloadEnabled: Boolean)
