package app.iphone.link

/**
 * A received text message paired with its size in UTF-8 bytes.
 */
class LabeledTimestamp(
  val text: String,
  val byteCount: Long
)
