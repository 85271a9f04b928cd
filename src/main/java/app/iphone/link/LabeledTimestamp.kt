package app.iphone.link

/**
 * A label paired with a Long timestamp; nothing here fixes its unit.
 */
class LabeledTimestamp(
  val label: String,
  val timestamp: Long
)
