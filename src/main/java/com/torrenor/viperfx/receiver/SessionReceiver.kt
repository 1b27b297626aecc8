/*
 * Forwards each received broadcast to ViPER4AndroidService by copying its action and all extras
 * into an explicit service intent, which the application starts through startServiceIfSigned; a
 * null intent or context drops the broadcast.
 */
package com.torrenor.viperfx.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torrenor.viperfx.ViPER4Android
import com.torrenor.viperfx.service.ViPER4AndroidService

// Wires up ACTION_OPEN/CLOSE_AUDIO_EFFECT_CONTROL_SESSION to the session manager service
class SessionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent == null || ctx == null) return

        val serviceIntent = Intent(ctx, ViPER4AndroidService::class.java)
            .setAction(intent.action)
            .putExtras(intent)

        val viperApplication = ctx.applicationContext as ViPER4Android
        viperApplication.startServiceIfSigned(serviceIntent)
    }
}
