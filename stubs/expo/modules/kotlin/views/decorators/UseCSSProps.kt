/* Stand-in for Expo's CSS props decorator: marks a view as taking the style props. */
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {
    definition.usesCssProps = true
}
