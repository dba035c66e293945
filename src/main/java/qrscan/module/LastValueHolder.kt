/*
 * Remembers the last string so a repeated value reports false, and @Synchronized serializes calls
 * across threads.
 */
package qrscan.module

class LastValueHolder {
  private var lastValue: String? = null

  @Synchronized
  fun setIfChanged(value: String): Boolean {
    if (value == lastValue) {
      return false
    }

    lastValue = value
    return true
  }

  @Synchronized
  fun clear() {
    lastValue = null
  }
}
