package cielo.sdk.order.utils

import java.util.UUID

/**
 * Inside this package this name shadows java.security.SecureRandom unless that class is imported
 * explicitly.
 */
internal object SecureRandom {

    /**
     * Generate random UUID
     *
     * @return the string representing the generated UUID
     */
    fun uuid(): String {
        // Returns a random version 4 UUID in its 36-character hyphenated form.
        return UUID.randomUUID().toString()
    }
}
