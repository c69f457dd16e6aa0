/*
 * Stores app settings in a Preferences DataStore, keeping Registration and Check as Moshi JSON
 * strings and the remaining settings as boolean flags. The private write, read and observe helpers
 * do the JSON round trip for any class, and the public methods pair each key with its type.
 * Observers emit again on every DataStore change, and a missing flag reads as false. clear()
 * removes every entry, JSON and flags alike.
 */
package com.jallerex.util

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.jallerex.api.Check
import com.jallerex.api.Registration
import com.squareup.moshi.Moshi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class Store(private val dataStore: DataStore<Preferences>, private val moshi: Moshi) {

  // A null value removes the stored entry instead of writing JSON.
  private suspend fun <T> write(key: String, thing: T?, classOfT: Class<T>) {

    if (thing == null) {
      dataStore.edit { it.remove(stringPreferencesKey(key)) }
    } else {
      moshi.adapter(classOfT)
        .also { adapter -> 
          dataStore.edit { it[stringPreferencesKey(key)] = adapter.toJson(thing) } 
        }
    }
  }

  private suspend fun <T> read(key: String, classOfT: Class<T>): T? =
    try {
      moshi.adapter(classOfT)
        .let { adapter -> 
          dataStore.data.first().run { this[stringPreferencesKey(key)] } 
            ?.let { adapter.fromJson(it) }
        }
    } catch(e: Exception) {
      // Any failure, including malformed JSON or a DataStore read error, is returned as null, so a
      // caller cannot tell a missing entry from a broken one.
      null
    }

  private fun <T> observe(key: String, classOfT: Class<T>): Flow<T?> = 
    moshi.adapter(classOfT)
      .let { adapter ->  dataStore.data.map { 
        // Each emitted snapshot is decoded again, and an absent key emits null rather than
        // skipping the emission.
        it[stringPreferencesKey(key)]?.let { str -> adapter.fromJson(str) }
      } }

  suspend fun clear() {
    // This drops every key in the file, including the boolean flags.
    dataStore.edit { it.clear() }
  }
  
  private val keyDeveloperOptionsEnabled = booleanPreferencesKey("developer_options_enabled")
  private val keyVpnConfigured = booleanPreferencesKey("vpn_configured")
  /**
   * These two are plain strings because the JSON helpers wrap them in stringPreferencesKey
   * themselves.
   */
  private val keyRegistration = "registration"
  private val keyCheck = "check"
  private val keyAlwaysOnDialogSeen = booleanPreferencesKey("always_on_dialog_seen")
  private val keyInstallCertAfterRegistrationSeen = booleanPreferencesKey("install_cert_after_registration_seen")

  suspend fun writeRegistration(registration: Registration) = 
    write(keyRegistration, registration, Registration::class.java)

  fun observeRegistration() = observe(keyRegistration, Registration::class.java)

  suspend fun writeCheck(check: Check) = write(keyCheck, check, Check::class.java)

  fun observeCheck() = observe(keyCheck, Check::class.java)

  suspend fun writeDeveloperOptionsEnabled(enabled: Boolean) =
    dataStore.edit { it[keyDeveloperOptionsEnabled] = enabled }

  /**
   * A flag that has never been written reads as false.
   */
  fun observeDeveloperOptionsEnabled(): Flow<Boolean> = dataStore.data.map { it[keyDeveloperOptionsEnabled] ?: false }

  suspend fun writeVpnConfigured(configured: Boolean) =
    dataStore.edit { it[keyVpnConfigured] = configured }

  fun observeVpnConfigured(): Flow<Boolean> = dataStore.data.map { it[keyVpnConfigured] ?: false }

  suspend fun writeAlwaysOnDialogSeen(seen: Boolean) =
    dataStore.edit { it[keyAlwaysOnDialogSeen] = seen }

  /**
   * Takes one snapshot rather than observing, and falls back to false if the flow ends without
   * emitting.
   */
  suspend fun isAlwaysOnDialogSeen(): Boolean =
    dataStore.data.map { it[keyAlwaysOnDialogSeen] ?: false }.firstOrNull() ?: false

  suspend fun writeInstallCertAfterRegistrationSeen(seen: Boolean) =
    dataStore.edit { it[keyInstallCertAfterRegistrationSeen] = seen }

  fun observeInstallCertAfterRegistrationSeen(): Flow<Boolean> =
    dataStore.data.map { it[keyInstallCertAfterRegistrationSeen] ?: false }

}
