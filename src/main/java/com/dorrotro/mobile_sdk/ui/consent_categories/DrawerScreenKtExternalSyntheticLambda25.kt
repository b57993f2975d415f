package com.dorrotro.mobile_sdk.ui.consent_categories

import androidx.compose.runtime.Composer
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel

/**
 * Holds the captured arguments of a drawer screen composable and forwards them,
 * together with the composer and change flags, when invoked.
 */
class `DrawerScreenKt$$ExternalSyntheticLambda25`(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: String?,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Function1<*, *>?,
    @JvmField val `f$4`: Long,
    @JvmField val `f$5`: Long,
    @JvmField val `f$6`: Long,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: List<*>?,
    @JvmField val `f$10`: List<*>?,
    @JvmField val `f$11`: RootConsentViewModel?,
    @JvmField val `f$12`: Boolean,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Int,
    @JvmField val `f$15`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Captured values are passed through in order, f$0 to f$15, then composer and changed. A
     * composer that is not a Composer, or a changed that is not an Int, throws ClassCastException.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return DrawerScreenKt.`$r8$lambda$X4kZgGw_xEXMq9qVMbzHAJcekk8`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, composer as Composer?, changed as Int?
        )
    }
}
