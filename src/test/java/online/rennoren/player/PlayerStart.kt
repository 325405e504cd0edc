package online.rennoren.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import online.rennoren.player.data.local.dataStore
import online.rennoren.player.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Starts the player with Robolectric as its Android host (not a test: surefire's default run skips
 * it). It points the app's api_base_url setting at the backend given by -Dplayer.api, lets Android
 * create RennoRenApp and MainActivity, runs the main looper in step with real time for
 * -Dplayer.seconds, prints the app's log and saves a screenshot of the window every
 * -Dplayer.shotEvery seconds into -Dplayer.shots.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerStart {
    @Test
    fun run() {
        // Routes android.util.Log output to stdout so the app's log is printed.
        ShadowLog.stream = System.out
        val api = System.getProperty("player.api", "http://127.0.0.1:8787/")
        val seconds = System.getProperty("player.seconds", "60").toLong()
        // Converted to milliseconds: the default 5 becomes 5000.
        val shotEvery = System.getProperty("player.shotEvery", "5").toLong() * 1000
        val shots = File(System.getProperty("player.shots", "target/shots")).apply { mkdirs() }
        val app = ApplicationProvider.getApplicationContext<RennoRenApp>()
        // Written before MainActivity is built, so the app's first config read already sees this
        // backend.
        runBlocking { app.dataStore.edit { it[stringPreferencesKey("api_base_url")] = api } }
        println("player: backend $api, $seconds s, screenshots in ${shots.absolutePath}")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val start = System.currentTimeMillis()
        var nextShot = start
        while (System.currentTimeMillis() - start < seconds * 1000) {
            // Advances the looper clock by 16 ms per step. The sleep keeps that clock close to
            // real time, about 60 steps a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(16)
            // nextShot starts at start, so the first screenshot is taken at once.
            if (System.currentTimeMillis() >= nextShot) {
                val view = activity.window.decorView
                // createBitmap needs both sizes above zero. setup() lays out the window at 960x540
                // dp, which is mdpi pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Named by whole seconds since start: the shot due at 10 s is shot-0010.png.
                val file = File(shots, "shot-%04d.png".format((nextShot - start) / 1000))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("player: screenshot ${file.name}")
                // Advancing by a fixed step keeps the schedule on time. A slow step makes later
                // shots come back to back rather than drift.
                nextShot += shotEvery
            }
        }
    }
}
