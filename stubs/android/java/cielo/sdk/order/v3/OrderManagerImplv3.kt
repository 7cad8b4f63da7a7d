// Stand-in for part of the Cielo LIO order SDK: the level-3 implementation, which works as OrderManagerImplv2 here.
package cielo.sdk.order.v3

import android.content.Context

import cielo.orders.domain.Credentials
import cielo.sdk.order.v2.OrderManagerImplv2

open class OrderManagerImplv3(credentials: Credentials, context: Context) : OrderManagerImplv2(credentials, context)
