// Stand-in for part of the Cielo LIO SDK: the terminal's settings, read from the launcher's provider.
package cielo.sdk.info

import android.content.Context
import android.net.Uri

import cielo.orders.domain.Settings

class InfoManager {
    /** The terminal's EC is the first merchant code (column 2) the multipoint provider lists; null when there is none. */
    fun getSettings(context: Context): Settings? =
        context.contentResolver.query(Uri.parse("content://com.m4u.cielomobile.financeiro.provider/multipoint"),
            null, null, null, null)?.use { if (it.moveToFirst()) Settings(it.getString(2)) else null }
}
