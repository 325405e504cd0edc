/*
 * Shared helpers for the Robolectric tests: a MockWebServer backend routed by path, JSON builders
 * for manifest, heartbeat and pairing payloads, a SHA-256 hex helper, a polling loop over the main
 * looper, and the player API paths. A test registers responses with on, fail or file. It then
 * calls connectApp to point the app's stored api_base_url at the server, and reads results after
 * idling or blocking.
 */
package online.rennoren.player

import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import online.rennoren.player.data.local.dataStore
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The backend for tests: a MockWebServer that answers each path with its queued responses (the
 * last one repeats), 404 elsewhere.
 */
class TestBackend : Dispatcher() {
    /**
     * With this object as the dispatcher, every request is answered by dispatch below rather than
     * by the server's own FIFO queue.
     */
    val server = MockWebServer().also { it.dispatcher = this }
    /**
     * Keyed by encoded path; registering a path again replaces its whole queue.
     */
    private val routes = ConcurrentHashMap<String, MutableList<MockResponse>>()

    fun on(path: String, vararg bodies: String) {
        // Each body becomes a JSON response. Several bodies are served in order and the last one
        // repeats, so on(p, A, B) serves A, B, B, and so on.
        routes[path] = bodies.map { MockResponse().setHeader("Content-Type", "application/json").setBody(it) }.toMutableList()
    }

    fun fail(path: String, code: Int = 500) {
        routes[path] = mutableListOf(MockResponse().setResponseCode(code))
    }

    fun file(path: String, bytes: ByteArray) {
        // The bytes go through an okio Buffer so binary content is sent unchanged; no Content-Type
        // is set.
        routes[path] = mutableListOf(MockResponse().setBody(okio.Buffer().write(bytes)))
    }

    /**
     * The checksum and size come from bytes, and downloadUrl points at /media/id on this server,
     * which file() must also serve. extra is spliced in raw after downloadUrl, so it must start
     * with a comma.
     */
    fun mediaItem(id: String, bytes: ByteArray, order: Int = 0, extra: String = "", type: Int = 1) =
        """{"mediaId":"$id","fileName":"$id.png","mediaType":$type,"checksum":"${sha256(bytes)}","sizeBytes":${bytes.size},
           "sortOrder":$order,"downloadUrl":"${server.url("/media/$id")}"$extra}"""

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Routes match on the encoded path only, so query strings do not affect the lookup.
        val queue = routes[request.requestUrl!!.encodedPath] ?: return MockResponse().setResponseCode(404)
        // The lock keeps concurrent requests from removing the same head. The last remaining
        // response is never removed, which is why it repeats.
        return synchronized(queue) { if (queue.size > 1) queue.removeAt(0) else queue[0] }
    }

    /** Clears the stored settings and points the app's api_base_url setting at this server. */
    fun connectApp(paired: Boolean = false) {
        val app = ApplicationProvider.getApplicationContext<RennoRenApp>()
        runBlocking {
            // Every stored preference is wiped before only the base URL is written back.
            app.dataStore.edit {
                it.clear()
                it[stringPreferencesKey("api_base_url")] = server.url("/").toString()
            }
            // Saved after the edit so it lands on the cleared store; dev-1 matches the deviceId
            // that manifest() writes.
            if (paired) app.configStore.savePairing("dev-1", "token-1", null)
        }
    }
}

/**
 * Two lowercase hex digits per byte, 64 characters in all.
 */
fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun manifest(version: Int, vararg items: String) = """{"deviceId":"dev-1","version":$version,"items":[${items.joinToString()}]}"""

/**
 * extra, as in mediaItem, is spliced inside the object and must begin with a comma.
 */
fun heartbeat(version: Int, extra: String = "") =
    """{"serverTimeUtc":"2026-01-01T00:00:00Z","deviceRevoked":false,"manifestVersion":$version$extra}"""

/** Runs the main looper (and so its delays) in steps until [done] holds. */
fun idleUntil(timeoutMs: Long = 20_000, step: Duration = Duration.ofMillis(100), done: () -> Boolean) {
    // The deadline is wall-clock time, while each pass moves the looper's fake clock by step.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
        // idleFor advances the scheduler clock so posted delays come due; the short sleep gives
        // background threads, such as the server's, time to run.
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(5)
    }
}

fun pairingSession(code: String, expiresAt: String = "2099-01-01T00:00:00Z") =
    """{"pairingCode":"$code","expiresAt":"$expiresAt"}"""

/**
 * Matched by TestBackend against the encoded path; status polls for a code go to PAIRING plus
 * /code.
 */
const val PAIRING = "/api/player/pairing-sessions"
const val MANIFEST = "/api/player/manifest"
const val HEARTBEAT = "/api/player/heartbeat"
const val QUEUE = "/api/player/queue"
