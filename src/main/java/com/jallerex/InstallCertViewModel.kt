/*
 * Queues a download of the registered client's SSL certificate into the public Downloads folder
 * through the system DownloadManager, and keeps the screen's white label in step with the Store's
 * check stream. downloadCert reads the registration once, builds the request from its certificate
 * URL and returns a Boolean saying whether the download was queued.
 */
package com.jallerex

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.airbnb.mvrx.MavericksViewModel
import com.jallerex.util.Store
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import timber.log.Timber

class InstallCertViewModel(initialState: InstallCertUiState) :
  MavericksViewModel<InstallCertUiState>(initialState),
  KoinComponent {
  private val context: Context by inject()
  private val downloadManager: DownloadManager by inject()
  private val store: Store = get()

  init {
    Timber.d("Initializing ${InstallCertViewModel::class.simpleName}")
    store
      .observeCheck()
      .onEach { setState { copy(whiteLabel = it?.whiteLabel) } }
      .launchIn(viewModelScope)
  }

  suspend fun downloadCert(): Boolean {
    try {
      Timber.d("Downloading certificate")

      // firstOrNull takes only the first emitted registration, so one published later is not seen;
      // an empty stream gives null.
      val registration = store.observeRegistration().firstOrNull()

      val url = registration?.client?.sslCertificate?.url

      // A missing certificate URL reaches Uri.parse as null; any exception is logged, no
      // download is queued and false is returned.
      val uri = Uri.parse(url)
      val fileName = context.getString(R.string.install_cert_filename)
      val request =
        DownloadManager
          .Request(uri)
          .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

      request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

      downloadManager.enqueue(request)
      // True means only that the request was queued, not that the file finished downloading.
      return true
    } catch (exception: Exception) {
      Timber.e(exception)
      return false
    }
  }
}
