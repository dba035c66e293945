package app.call

/** The app badge count's rules: never negative, and an increment that cannot overflow. */
internal object BadgeCounter {
  fun normalize(count: Int): Int = count.coerceAtLeast(0)

  fun increment(count: Int): Int {
    val current = normalize(count)
    return if (current == Int.MAX_VALUE) current else current + 1
  }
}
