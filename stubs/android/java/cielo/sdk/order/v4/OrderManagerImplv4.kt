// Stand-in for part of the Cielo LIO order SDK: the level-4 implementation, which works as OrderManagerImplv3 here.
package cielo.sdk.order.v4

import android.content.Context

import cielo.orders.domain.Credentials
import cielo.sdk.order.v3.OrderManagerImplv3

open class OrderManagerImplv4(credentials: Credentials, context: Context) : OrderManagerImplv3(credentials, context)
