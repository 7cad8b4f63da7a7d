// Stand-in for part of the Cielo LIO order SDK: the level-2 implementation, which works as OrderManagerImplv1 here.
package cielo.sdk.order.v2

import android.content.Context

import cielo.orders.domain.Credentials
import cielo.sdk.order.v1.OrderManagerImplv1

open class OrderManagerImplv2(credentials: Credentials, context: Context) : OrderManagerImplv1(credentials, context)
