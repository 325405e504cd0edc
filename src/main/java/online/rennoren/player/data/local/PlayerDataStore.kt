package online.rennoren.player.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The preferences file behind ConfigStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "player_config")
