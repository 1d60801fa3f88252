/*
 * Exercises each TorrentRepository call against the backend replacement, which is started before
 * every test. A random device id per instance keeps per-device counters, such as downloads today
 * and feedback eligibility, apart between tests that share one backend in the JVM. Some calls
 * return a Result read with getOrThrow or exceptionOrNull, while others return values directly and
 * throw HttpException, as the feedback test shows.
 */
package com.telrito.app.data

import com.telrito.app.TestBackend
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import java.util.UUID

/** Every repository call against the backend replacement (stubs/backend) on the backend_url port. */
@RunWith(RobolectricTestRunner::class)
class TorrentRepositoryTest {
    private val repo = TorrentRepository()
    private val sintel = "magnet:?xt=urn:btih:08ada5a7a6183aae1e09d831df6748d566095a10&dn=Sintel"
    /**
     * A fresh id per test instance, so counts always start at zero.
     */
    private val device = "test-" + UUID.randomUUID()

    @Before
    fun startBackend() = TestBackend.start()

    private suspend fun upload() = repo.uploadToDebrid(sintel, device).getOrThrow().id!!

    @Test
    fun searchMatchesEveryWordUpToLimitAndPremiumOnlyWhenAsked() = runBlocking {
        // The lambda is not suspend, so it wraps the call in its own runBlocking.
        val names = { q: String, limit: Int, premium: Boolean ->
            runBlocking { repo.searchTorrents(q, limit, premium).getOrThrow().results.map { it.name } }
        }
        // Matching ignores case and needs every word. Without premium only one entry is found.
        assertEquals(listOf("Sintel 2010 4K"), names("SINTEL 4k", 100, false))
        // With premium the premium-only entry is added after the first.
        assertEquals(listOf("Sintel 2010 4K", "Sintel 2010 Director's Cut 4K HDR"), names("sintel", 100, true))
        // The limit caps the result count.
        assertEquals(1, names("bunny", 1, true).size)
    }

    @Test
    fun allTorrentsListsTheCatalog() = runBlocking {
        val all = repo.getAllTorrents().getOrThrow()
        assertEquals(10, all.size)
        assertTrue(all.any { it.source == "TelriTo" && it.magnetLink.startsWith("magnet:?xt=urn:btih:") })
    }

    @Test
    fun debridUploadAdvancesOnEachPollUntilReadyWithLink() = runBlocking {
        val id = upload()
        // Before any poll no link exists, and the call reports success = false.
        assertFalse(repo.getDebridDownloadLink(id).getOrThrow().success)
        // Each status call advances the upload one step.
        val polls = (1..4).map { repo.getDebridStatus(id).getOrThrow() }
        assertEquals(listOf("Queued", "Downloading", "Completed", "Ready"), polls.map { it.status })
        assertEquals(listOf(0, 50, 100, 100), polls.map { it.progress })
        // Completed still has no link; the link appears only at Ready.
        assertEquals(null, polls[2].downloadLink)
        val link = repo.getDebridDownloadLink(id).getOrThrow()
        assertEquals("Sintel.4k.mkv", link.fileName)
        assertEquals(polls[3].downloadLink, link.downloadLink)
    }

    @Test
    fun filesOfAnUploadUnlockIntoADirectLinkServingTheFile() = runBlocking {
        val files = repo.getTorrentFiles(upload()).getOrThrow().files
        assertEquals(listOf("Sintel.4k.mkv", "Sintel.en.srt"), files.map { it.name })
        // Unlocks the second file's link and fetches it with a plain OkHttp client; the served
        // body starts with the file name line.
        val direct = repo.unlockLink(files[1].link).getOrThrow().directLink!!
        val body = OkHttpClient().newCall(Request.Builder().url(direct).build()).execute().body()!!.string()
        assertTrue(body.startsWith("Sintel.en.srt\n"))
    }

    @Test
    fun downloadStatusCountsThisDevicesUploads() = runBlocking {
        assertEquals(0, repo.getDownloadStatus(device).downloadsToday)
        upload()
        val status = repo.getDownloadStatus(device)
        assertEquals(1, status.downloadsToday)
        assertTrue(status.canDownload)
    }

    @Test
    fun feedbackEndsEligibilityAndARefusedPlainCallThrows() = runBlocking {
        assertTrue(repo.canSubmitFeedback(device).canSubmit)
        // One quick feedback uses up this device's eligibility.
        repo.sendQuickFeedback(QuickFeedbackRequest(device, 5))
        assertFalse(repo.canSubmitFeedback(device).canSubmit)
        // The detailed call throws instead of returning a Result, so runCatching captures the 429
        // HttpException.
        val e = runCatching { repo.sendDetailedFeedback(DetailedFeedbackRequest(device, 4, "Fast")) }.exceptionOrNull()
        assertEquals(429, (e as HttpException).code())
    }

    @Test
    fun featureFlagsEnableExpressDownload() = runBlocking {
        assertTrue(repo.getFeatureFlags().expressDownloadEnabled)
    }

    @Test
    fun smartlinkStatusReadsTheSearchResponsesUrl() = runBlocking {
        // The status is the backend's URL, built from the base URL plus "smartlink".
        assertEquals(RetrofitClient.baseUrl + "smartlink", repo.checkSmartlinkStatus().getOrThrow())
    }

    @Test
    fun resultCallsTurnServerErrorsIntoFailure() = runBlocking {
        // The 404 arrives as a failed Result rather than as a thrown exception.
        assertEquals(404, (repo.getDebridStatus("unknown").exceptionOrNull() as HttpException).code())
        assertTrue(repo.getTorrentFiles("unknown").isFailure)
    }
}
