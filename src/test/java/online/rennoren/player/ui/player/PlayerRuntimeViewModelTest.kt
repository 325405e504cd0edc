/*
 * Tests for the playback view model, driven through a fake backend that serves a manifest,
 * heartbeat, media files and live app data. Each test builds items with media, starts the view
 * model through startPlayer, then waits on its playback or ticket state with idleUntil. The plays
 * helper turns each change of playNonce into a "Mode:mediaId" entry, so one entry stands for one
 * item being started, and tests compare these lists. Some tests change files in the cache or the
 * power schedule mid-run to see how playback reacts.
 */
package online.rennoren.player.ui.player

import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import online.rennoren.player.HEARTBEAT
import online.rennoren.player.MANIFEST
import online.rennoren.player.QUEUE
import online.rennoren.player.RennoRenApp
import online.rennoren.player.TestBackend
import online.rennoren.player.heartbeat
import online.rennoren.player.idleUntil
import online.rennoren.player.manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerRuntimeViewModelTest {
    private val backend = TestBackend()
    /**
     * Read from RennoRenApp.instance on each access rather than captured once when the test class
     * is built.
     */
    private val app get() = RennoRenApp.instance
    /**
     * An ISO-8601 instant one hour before now; used as an endsAt so that an item's window has
     * already closed.
     */
    private val past = Instant.now().minusSeconds(3600).toString()

    /** An image (or video) of [seconds] seconds, served by the backend. */
    private fun media(id: String, order: Int, seconds: Int = 1, type: Int = 1, extra: String = ""): String {
        // Serves the file bytes under /media/id, then builds the manifest entry for the same
        // bytes. The extra text is spliced straight into the JSON, so it must begin with a comma
        // and a quoted key.
        backend.file("/media/$id", id.toByteArray())
        return backend.mediaItem(id, id.toByteArray(), order, ""","durationSeconds":$seconds$extra""", type)
    }

    private fun startPlayer(vararg items: String, heartbeatExtra: String = ""): PlayerRuntimeViewModel {
        // Routes are set before connectApp, so the first sync already sees this manifest and
        // heartbeat.
        backend.on(MANIFEST, manifest(1, *items))
        backend.on(HEARTBEAT, heartbeat(1, heartbeatExtra))
        backend.connectApp(paired = true)
        // The view model is started here, so callers get one that is already running.
        return PlayerRuntimeViewModel(app.syncRepository, app.configStore).also { it.start() }
    }

    /** "Mode:mediaId" of each item started, until [done] holds for the list. */
    private fun PlayerRuntimeViewModel.plays(onEach: (PlaybackUiState) -> Unit = {}, done: (List<String>) -> Boolean): List<String> {
        val seen = mutableListOf<String>()
        var nonce = 0L
        idleUntil(30_000) {
            val state = playback.value
            // An entry is added only when playNonce differs from the last value seen, starting
            // from 0. Restarting the same item still counts as a new play, but a state whose nonce
            // is still 0 adds nothing.
            if (state.playNonce != nonce) {
                nonce = state.playNonce
                seen += "${state.mode}:${state.currentItem?.mediaId}"
                onEach(state)
            }
            // The list is checked after every poll, so it may already be longer than the done
            // condition needs.
            done(seen)
        }
        return seen
    }

    @Test
    fun imagesAdvanceAfterTheirDurationVideosAtTheirEndAndMissingFilesAreSkipped() {
        val player = startPlayer(media("a", 0), media("v", 1, type = 0), media("gone", 2))
        idleUntil { player.playback.value.playlistSize == 3 }
        // Removes the cached file of the third item, "gone", after the playlist has loaded.
        File(app.syncRepository.snapshot.value.playlist[2].localPath).delete()
        // Videos advance only on onVideoEnded, so the callback calls it as soon as the video
        // starts. Expected order: a, v, then gone is skipped and playback wraps back to a.
        val plays = player.plays(onEach = { if (it.mode == PlaybackMode.Video) player.onVideoEnded() }) { it.size == 3 }
        assertEquals(listOf("Image:a", "Video:v", "Image:a"), plays)
    }

    @Test
    fun emptyPlaylistShowsEmpty() {
        val player = startPlayer()
        idleUntil { player.playback.value.mode == PlaybackMode.Empty }
        assertEquals("Nenhuma mídia atribuída a esta tela no painel", player.playback.value.statusMessage)
    }

    @Test
    fun foldersPlayTheirChildrenAndItemsOutsideTheirWindowAreSkipped() {
        val folder = """{"mediaId":"f","fileName":"Pasta","mediaType":3,"playbackMode":2,"sortOrder":1,
            "children":[${media("x", 0)},${media("y", 1)}]}"""
        val player = startPlayer(media("old", 0, extra = ""","endsAt":"$past""""), folder, media("b", 2))
        // "old" ended an hour ago and is skipped. The folder plays one child per turn, taking
        // turns with b: x, b, y, b.
        assertEquals(listOf("Image:x", "Image:b", "Image:y", "Image:b"), player.plays { it.size == 4 })
    }

    @Test
    fun nothingOnAirEmptiesTheScreenWithTheScheduleMessage() {
        val player = startPlayer(media("old", 0, extra = ""","endsAt":"$past""""))
        idleUntil { player.playback.value.scheduleMessage != null }
        assertEquals(PlaybackMode.Empty, player.playback.value.mode)
        assertEquals("Nenhuma mídia no ar neste horário", player.playback.value.scheduleMessage)
    }

    @Test
    fun filesGoneFromTheCacheEmptyTheScreenWithTheirMessage() {
        val player = startPlayer(media("lost", 0))
        idleUntil { player.playback.value.playlistSize == 1 }
        // Deletes every cached media file while the manifest still lists the item.
        File(app.filesDir, "media").listFiles()!!.forEach { it.delete() }
        idleUntil { player.playback.value.scheduleMessage != null }
        assertEquals(PlaybackMode.Empty, player.playback.value.mode)
        assertEquals("Arquivos de mídia ausentes no cache", player.playback.value.scheduleMessage)
        // Once the file is back, the same manifest plays again.
        File(app.syncRepository.snapshot.value.playlist[0].localPath).writeBytes("lost".toByteArray())
        idleUntil { player.playback.value.mode == PlaybackMode.Image }
    }

    @Test
    fun liveAppsShowTheirCachedData() {
        backend.on("/api/player/news", """{"topicLabel":"Geral","items":[{"title":"Manchete um"},{"title":"Manchete dois"}]}""")
        backend.on("/api/player/weather", """{"cityLabel":"Recife","current":{"temperature":30.5}}""")
        backend.on("/api/player/lottery", """{"games":[{"gameLabel":"Quina","numbers":["01","02"]}]}""")
        // By the assertions below, types 2, 4 and 5 show as news, weather and lottery. Each item
        // lasts one second, and sortOrder follows the list index.
        val apps = listOf(2 to "news", 4 to "weather", 5 to "lottery").mapIndexed { i, (type, id) ->
            """{"mediaId":"$id","fileName":"$id","mediaType":$type,"sortOrder":$i,"durationSeconds":1}"""
        }
        val player = startPlayer(*apps.toTypedArray())
        val shown = mutableListOf<String?>()
        player.plays(onEach = {
            shown += it.newsHeadline?.title ?: it.weather?.cityLabel ?: it.lottery?.games?.first()?.gameLabel
            if (it.mode == PlaybackMode.Weather) assertTrue(it.clockEpoch > 0)
        }) { it.size == 4 }
        // The fourth play is news again and shows the second headline, so the headline shown moves
        // on each time the item comes back.
        assertEquals(listOf("Manchete um", "Recife", "Quina", "Manchete dois"), shown)
    }

    @Test
    fun asleepNothingAdvancesAndWakingPlaysTheCurrentItemAgain() {
        val player = startPlayer(media("a", 0), media("b", 1),
            heartbeatExtra = ""","powerScheduleEnabled":true,"powerOnMinutes":480,"powerOffMinutes":1080,"powerDays":0""")
        // As when the playback screen leaves and comes back.
        player.stop()
        player.start()
        idleUntil { app.syncRepository.snapshot.value.powerAsleep }
        val before = player.playback.value
        // Five seconds is enough time for several one-second items, so an unchanged playNonce
        // shows that nothing advanced while asleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(before.playNonce, player.playback.value.playNonce)

        runBlocking {
            app.configStore.setPowerSchedule(false, null, null, 0, null)
            app.syncRepository.refreshPowerState()
        }
        idleUntil { player.playback.value.playNonce > before.playNonce }
        // Waking adds exactly one play, and it is the same item that was current before sleep.
        assertEquals(before.playNonce + 1, player.playback.value.playNonce)
        assertEquals(before.currentItem!!.mediaId, player.playback.value.currentItem?.mediaId)
    }

    @Test
    fun newTicketCallFlashesForEightSecondsButTheFirstPollDoesNot() {
        val call = { label: String, at: String -> """{"current":{"label":"$label","calledAtUtc":"$at"},"recent":[]}""" }
        backend.on(QUEUE, call("N001", "2026-01-01T10:00:00Z"))
        val player = startPlayer()
        // The first board that arrives sets the current call without flashing.
        idleUntil { player.ticket.value.board != null }
        assertFalse(player.ticket.value.flashActive)
        backend.on(QUEUE, call("N002", "2026-01-01T10:01:00Z"))
        idleUntil { player.ticket.value.flashActive }
        assertEquals("N002", player.ticket.value.board?.current?.label)
        val flashedAt = SystemClock.uptimeMillis()
        idleUntil { !player.ticket.value.flashActive }
        // The window 7_000..8_200 ms gives slack around the eight-second flash for the polling
        // steps of idleUntil.
        assertTrue(SystemClock.uptimeMillis() - flashedAt in 7_000..8_200)
    }
}
