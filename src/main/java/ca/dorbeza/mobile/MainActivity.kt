package ca.dorbeza.mobile

import com.facebook.react.ReactActivity

/**
 * The launcher: shows the JavaScript root component "main".
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "main"
}
