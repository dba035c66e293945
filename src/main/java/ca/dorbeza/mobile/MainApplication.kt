/*
 * Starts the application process. In the autofill process it stops after the base onCreate.
 * Otherwise it enables ApiConnectionsManager, installs the HTTP client factory, sets the release
 * level, loads React Native and then notifies Expo's lifecycle dispatcher. reactHost is lazy, so
 * the Expo host is built from the package list on first access. Configuration changes go to the
 * same dispatcher.
 */
package ca.dorbeza.mobile

import okhttp3.Dispatcher
import okhttp3.OkHttpClient

import com.facebook.react.modules.network.OkHttpClientProvider

import app.bridge.ApiConnectionsManager

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

import java.io.File
import java.util.concurrent.TimeUnit

class MainApplication : Application(), ReactApplication {

  private fun isAutofillProcess(): Boolean =
    try {
      // The text before the first NUL is the process name. For example,
      // "ca.dorbeza.mobile:autofill" gives true. A read failure returns false, so setup
      // continues.
      val cmd = File("/proc/self/cmdline").readText().substringBefore('\u0000').trim()
      cmd.contains(":autofill")
    } catch (_: Exception) { false }

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      applicationContext,
      PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()

    if (isAutofillProcess()) return

    // Runs before the factory is installed; createOkHttpClient reads ApiConnectionsManager's listener
    // and socket factories.
    ApiConnectionsManager.enable()

    // Install the factory for the shared HTTP client.
    OkHttpClientProvider.setOkHttpClientFactory {
      createOkHttpClient()
    }

    // valueOf("STABLE") matches directly; a name with no constant throws and falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (_: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }

    // The release level is assigned before React Native loads.
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  /**
   * Creates and configures the HTTP client.
   */
  private fun createOkHttpClient(): OkHttpClient {
    // Each call builds a separate client with a new Dispatcher.
    val dispatcher = Dispatcher()
    dispatcher.maxRequestsPerHost = 24

    return OkHttpClientProvider.createClientBuilder()
      .dispatcher(dispatcher)
      .eventListenerFactory(ApiConnectionsManager.listenerFactory)
      .socketFactory(ApiConnectionsManager.socketFactory)
      .callTimeout(30, TimeUnit.SECONDS)
      .build()
  }
}
