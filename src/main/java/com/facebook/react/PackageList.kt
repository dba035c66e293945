/*
 * The package list a React Native build generates for the app: here one package, the app's Expo
 * modules.
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import expo.modules.ExpoModulesPackageList

class PackageList(private val application: Application) {
    val packages: List<ReactPackage>
        get() = listOf(ExpoModulesPackage(ExpoModulesPackageList.getModulesList()))
}
