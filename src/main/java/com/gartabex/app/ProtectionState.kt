/*
 * Reads the flag that CooldownManager.completeDisable sets and SetupActivity clears, so screens and
 * services can tell whether the user turned protection off through the cooling-off flow.
 */
package com.gartabex.app

import android.content.Context

object ProtectionState {

    fun isDisabledByUser(context: Context): Boolean {
        return context.getSharedPreferences("gartabex_prefs", Context.MODE_PRIVATE)
            .getBoolean("protection_disabled_by_user", false)
    }
}
