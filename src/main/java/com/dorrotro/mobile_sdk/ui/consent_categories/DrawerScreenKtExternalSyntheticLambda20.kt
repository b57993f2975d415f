package com.dorrotro.mobile_sdk.ui.consent_categories

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel

/**
 * Holds the captured arguments of a drawer screen composable and forwards them,
 * together with the composer and change flags, when invoked.
 */
class `DrawerScreenKt$$ExternalSyntheticLambda20`(
    @JvmField val `f$0`: Modifier?,
    @JvmField val `f$1`: RootConsentViewModel?,
    @JvmField val `f$2`: Function0<*>?,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Function0<*>?,
    @JvmField val `f$5`: Function0<*>?,
    @JvmField val `f$6`: Function0<*>?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Function0<*>?,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Function0<*>?,
    @JvmField val `f$11`: Int,
    @JvmField val `f$12`: Int,
    @JvmField val `f$13`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Captured values are passed through in order, f$0 to f$13, then composer and changed. A
     * composer that is not a Composer, or a changed that is not an Int, throws ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return DrawerScreenKt.`$r8$lambda$sUZENgjSYvPhLy8XI37Bsn4sfpY`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            `f$10`, `f$11`, `f$12`, `f$13`, composer as Composer?, changed as Int?
        )
    }
}
