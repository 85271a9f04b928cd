package app.iphone.link

/** Where the link to an iPhone stands. */
enum class TunnelState { WAITING, NO_TUNNEL, CONNECTED }
