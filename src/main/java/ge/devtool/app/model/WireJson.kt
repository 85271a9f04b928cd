package ge.devtool.app.model

import kotlinx.serialization.json.Json

/**
 * The one [Json] of the wire protocol and the HTTP bodies. Unknown keys are ignored, so apps with
 * newer fields still get through; defaults are written, so every stored field comes back.
 */
val wireJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
