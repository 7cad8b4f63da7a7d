// Stand-in for part of the Cielo LIO order SDK: bind/unbind notices of the order service.
package cielo.sdk.order

interface ServiceBindListener {
    fun onServiceBound()
    fun onServiceUnbound()
}
