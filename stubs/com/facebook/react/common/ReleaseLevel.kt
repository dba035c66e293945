/* Stand-in for React Native's release level (the JavaScript host's feature-flag channel). */
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
