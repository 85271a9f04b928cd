package ge.devtool.app.networkstore

import kotlinx.serialization.Serializable

/** Rules applied on every answer to an intercept check. */
@Serializable
data class MockRules(val delayMs: Long = 0)
