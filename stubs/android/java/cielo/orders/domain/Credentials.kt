// Stand-in for part of the Cielo LIO order SDK: credentials, device settings and the launcher levels.
package cielo.orders.domain

class Credentials(val clientID: String, val accessToken: String)

/** The terminal's settings; merchantCode is its own EC. */
class Settings(val merchantCode: String?)

/**
 * Launcher versionCodes from which each capability is there (OrderManager picks its implementation by
 * them, highest first, so each is above the one before).
 */
object LauncherVersionCode {
    const val sdkRelease = 100
    const val newPaymentTypesRelease = 110
    const val getOrdersRelease = 120
    const val cieloIntegration = 130
    const val checkoutWithEmail = 140
    const val multiMerchantCode = 150
    const val paymentCodes = 160
}
