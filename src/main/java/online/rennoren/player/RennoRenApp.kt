/*
 * Builds the app-wide singletons once per process and exposes the Application through a static
 * instance.
 */
package online.rennoren.player

import android.app.Application
import online.rennoren.player.data.api.ApiModule
import online.rennoren.player.data.local.ConfigStore
import online.rennoren.player.data.sync.MediaCache
import online.rennoren.player.data.sync.SyncRepository

class RennoRenApp : Application() {
    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: RennoRenApp
            private set
    }

    lateinit var configStore: ConfigStore
        private set
    lateinit var syncRepository: SyncRepository
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        configStore = ConfigStore(this)
        // Runs after configStore is assigned because it takes that store; the sync repository
        // below shares the same instance.
        ApiModule.init(configStore)
        val mediaCache = MediaCache(this)
        syncRepository = SyncRepository(configStore, mediaCache)
    }
}
