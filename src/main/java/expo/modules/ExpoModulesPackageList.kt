/*
 * The list of the app's Expo modules that an Expo build generates (autolinking): the host creates
 * each of them. A module is registered by adding its class here.
 */
package expo.modules

import app.call.CallKitModule
import ca.dorbeza.mobile.autofill.ExpoAutofillProviderModule
import app.dalrefen.DalreFenModule
import ca.dorbeza.mobile.nativecrypto.ExpoNativeCryptoModule
import dtmf.DtmfModule
import expo.modules.kotlin.modules.Module
import qrscan.module.ExpoQrScanModule

object ExpoModulesPackageList {
    @JvmStatic
    fun getModulesList(): List<Class<out Module>> = listOf(
        ExpoNativeCryptoModule::class.java,
        DtmfModule::class.java,
        CallKitModule::class.java,
        ExpoAutofillProviderModule::class.java,
        DalreFenModule::class.java,
        ExpoQrScanModule::class.java,
    )
}
