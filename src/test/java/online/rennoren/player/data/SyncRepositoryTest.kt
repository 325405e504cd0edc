/*
 * Integration tests for SyncRepository.sync and heartbeat against TestBackend. They cover
 * checksum-verified downloads, the order and shape of the playlist, reuse and removal of cached
 * files, falling back to the cache when downloads or the manifest fail, heartbeat settings and
 * revocation, and the power schedule. Each test registers routes, stores a pairing with
 * connectApp(paired = true), runs the repository and then reads repository.snapshot.
 */
package online.rennoren.player.data

import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import online.rennoren.player.HEARTBEAT
import online.rennoren.player.MANIFEST
import online.rennoren.player.RennoRenApp
import online.rennoren.player.TestBackend
import online.rennoren.player.heartbeat
import online.rennoren.player.manifest
import online.rennoren.player.sha256
import online.rennoren.player.data.api.PlayerState
import online.rennoren.player.data.sync.MediaCache
import online.rennoren.player.data.sync.SyncRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRepositoryTest {
    private val backend = TestBackend()
    /**
     * Getters, so each read goes through the current RennoRenApp.instance.
     */
    private val app get() = RennoRenApp.instance
    private val repository get() = app.syncRepository
    /**
     * Its SHA-256 sets the manifest checksum and part of the cached file name.
     */
    private val image = "imagem".toByteArray()
    private val mediaDir get() = File(app.filesDir, "media")

    /** Media downloads since the last call. */
    private fun downloads() = generateSequence { backend.server.takeRequest(0, TimeUnit.SECONDS) }.count { it.path!!.startsWith("/media/") }

    @Test
    fun syncDownloadsVerifiedMediaMaterializesAppsAndFoldersAndReusesValidFiles() {
        backend.file("/media/img", image)
        // image + 1 appends one byte, giving kid a different checksum and size from img.
        backend.file("/media/kid", image + 1)
        backend.on("/api/player/news", """{"topic":"sports","topicLabel":"Esportes","items":[{"title":"Gol"}]}""")
        // A type-3 folder with one child; sortOrder 2 puts it last.
        val folder = """{"mediaId":"dir","fileName":"Pasta","mediaType":3,"playbackMode":2,"sortOrder":2,"children":[${backend.mediaItem("kid", image + 1)}]}"""
        // The string "2" makes an app item, and the assertions expect its topic lowercased into
        // the local path news:sports.
        val news = """{"mediaId":"nws","fileName":"Notícias","mediaType":"2","appTopic":"Sports","sortOrder":1}"""
        backend.on(MANIFEST, manifest(1, folder, backend.mediaItem("img", image), news))
        backend.connectApp(paired = true)
        runBlocking { repository.sync() }

        val snapshot = repository.snapshot.value
        assertEquals(PlayerState.Playing, snapshot.state)
        // Ordered by sortOrder (img 0, nws 1, dir 2), not by manifest order (dir, img, nws).
        assertEquals(listOf("img", "nws", "dir"), snapshot.playlist.map { it.mediaId })
        assertEquals("news:sports", snapshot.playlist[1].localPath)
        assertEquals(listOf("kid"), snapshot.playlist[2].children.map { it.mediaId })
        assertTrue(File(snapshot.playlist[0].localPath).readBytes().contentEquals(image))
        // Three counts top-level slots; the folder's child is not counted on its own.
        assertEquals("Pronto — 3 mídia(s) (v1)", snapshot.statusMessage)
        assertEquals(3, MediaCache(app).loadPlaylist()!!.items.size)
        // Only img and kid are fetched; the news item has no file to download.
        assertEquals(2, downloads())

        // v2 drops the folder: the valid image is reused, the orphan file goes.
        backend.on(MANIFEST, manifest(2, backend.mediaItem("img", image)))
        runBlocking { repository.sync() }
        assertEquals(0, downloads())
        // A cached name is the mediaId, an underscore, the first 8 hex digits of the checksum, and
        // .png here; kid's file is deleted as an orphan.
        assertEquals(listOf("img_${sha256(image).take(8)}.png"), mediaDir.list()!!.toList())
    }

    @Test
    fun fileThatFailsItsChecksumIsDownloadedAgain() {
        backend.file("/media/img", image)
        backend.on(MANIFEST, manifest(1, backend.mediaItem("img", image)))
        backend.connectApp(paired = true)
        // A file already at the expected name with wrong contents must be replaced, not reused.
        val local = File(mediaDir, "img_${sha256(image).take(8)}.png").apply { writeText("corrompido") }
        runBlocking { repository.sync() }
        assertTrue(local.readBytes().contentEquals(image))
        assertEquals(1, downloads())
    }

    @Test
    fun sameVersionSyncDropsEndedItemsAndKeepsThoseYetToStart() {
        // Builds mediaItem's extra fragment, a window key set the given hours from now; negative
        // hours lie in the past.
        val window = { key: String, hours: Long -> ""","$key":"${Instant.now().plusSeconds(hours * 3600)}"""" }
        listOf("img", "old", "soon").forEach { backend.file("/media/$it", image) }
        backend.on(MANIFEST, manifest(1, backend.mediaItem("img", image), backend.mediaItem("old", image, 1, window("endsAt", -1)),
            backend.mediaItem("soon", image, 2, window("startsAt", 1))))
        backend.connectApp(paired = true)
        // Two syncs at the same version: the second still filters by time, dropping old, which
        // ended an hour ago, and keeping soon, which has not started.
        runBlocking { repository.sync(); repository.sync() }
        assertEquals(listOf("img", "soon"), repository.snapshot.value.playlist.map { it.mediaId })
    }

    @Test
    fun failedDownloadsAndOfflineStartsPlayFromTheCache() {
        backend.file("/media/img", image)
        backend.on(MANIFEST, manifest(4, backend.mediaItem("img", image)))
        backend.connectApp(paired = true)
        runBlocking { repository.sync() }
        // v5's only download fails: v4's playlist, file and cache stay.
        backend.on(MANIFEST, manifest(5, backend.mediaItem("new", image + 1)))
        runBlocking { repository.sync() }
        assertEquals(listOf("img"), repository.snapshot.value.playlist.map { it.mediaId })
        backend.fail(MANIFEST)
        // A new repository sharing the stored config and cache, as after a restart; with the
        // manifest failing it must play the cached v4 playlist.
        val restarted = SyncRepository(app.configStore, MediaCache(app))
        runBlocking { restarted.sync() }
        assertEquals(PlayerState.OfflinePlaying, restarted.snapshot.value.state)
        assertEquals("Offline — reproduzindo cache (1)", restarted.snapshot.value.statusMessage)
        assertEquals(4, restarted.snapshot.value.manifestVersion)
    }

    @Test
    fun heartbeatAppliesTheServerSettingsAndSyncsANewerManifest() {
        // Settings arrive as extra heartbeat fields; manifestVersion 2 is expected to trigger a
        // sync of the empty v2 manifest.
        backend.on(HEARTBEAT, heartbeat(2, ""","defaultImageDurationSeconds":7,"muteAudio":true,"powerScheduleEnabled":true,
            "powerOnMinutes":480,"powerOffMinutes":1080,"powerDays":0,"powerTimeZoneId":"UTC""""))
        backend.on(MANIFEST, manifest(2))
        backend.connectApp(paired = true)
        runBlocking { repository.heartbeat() }
        val config = runBlocking { app.configStore.getConfig() }
        assertEquals(listOf(7, 480, 1080, 0), listOf(config.imageDurationSeconds, config.powerOnMinutes, config.powerOffMinutes, config.powerDays))
        assertTrue(config.muteAudio && config.powerScheduleEnabled)
        assertEquals("UTC", config.powerTimeZoneId)
        assertTrue(repository.snapshot.value.muteAudio)
        // No day in the mask: asleep all week.
        assertTrue(repository.snapshot.value.powerAsleep)
        assertEquals(2, repository.snapshot.value.manifestVersion)
        assertEquals(PlayerState.PairedNoContent, repository.snapshot.value.state)
    }

    @Test
    fun revokedDeviceClearsItsPairingAndCache() {
        backend.file("/media/img", image)
        backend.on(MANIFEST, manifest(1, backend.mediaItem("img", image)))
        // The same heartbeat with deviceRevoked set to true.
        backend.on(HEARTBEAT, heartbeat(1).replace("\"deviceRevoked\":false", "\"deviceRevoked\":true"))
        backend.connectApp(paired = true)
        // The sync runs first so there is a cache for revocation to remove.
        runBlocking { repository.sync(); repository.heartbeat() }
        assertFalse(runBlocking { app.configStore.getConfig() }.isPaired)
        assertTrue(repository.snapshot.value.revoked)
        assertEquals(PlayerState.Revoked, repository.snapshot.value.state)
        assertFalse(File(app.filesDir, "playlist-cache.json").exists())
    }

    @Test
    fun powerStateFollowsTheStoredSchedule() {
        backend.connectApp(paired = true)
        runBlocking {
            // Mask 0 enables no day, so an enabled schedule sleeps at any time and disabling it
            // wakes the screen regardless of the mask.
            app.configStore.setPowerSchedule(true, 480, 1080, 0, "UTC")
            repository.refreshPowerState()
            assertTrue(repository.snapshot.value.powerAsleep)
            app.configStore.setPowerSchedule(false, 480, 1080, 0, "UTC")
            repository.refreshPowerState()
            assertFalse(repository.snapshot.value.powerAsleep)
        }
    }
}
