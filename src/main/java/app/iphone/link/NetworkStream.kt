package app.iphone.link

import kotlinx.serialization.Serializable

/** A stream an app reports; only its [id] is kept. */
@Serializable
data class NetworkStream(val id: String)
