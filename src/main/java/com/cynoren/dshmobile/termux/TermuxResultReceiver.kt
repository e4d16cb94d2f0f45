/*
 * Takes the result broadcast that Termux sends back for a command and hands it to the waiting
 * TermuxBridge.run call under the same requestId. The result bundle is copied into
 * TermuxResultFields and classified, then the bridge, fetched from the app's Hilt singleton
 * component, completes the request.
 */
package com.cynoren.dshmobile.termux

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Receives the result Termux sends through the PendingIntent of a [TermuxBridge.run] and
 * completes the waiting call: the result bundle becomes [TermuxResultFields], then [classifyResult].
 */
class TermuxResultReceiver : BroadcastReceiver() {
    /** What the receiver takes from the app's singleton component. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        fun termuxBridge(): TermuxBridge
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no requestId or no result bundle is ignored, so no waiting call is
        // completed from it.
        val requestId = intent.getStringExtra("requestId") ?: return
        // Termux puts its plugin result in a bundle under "result".
        val result = intent.getBundleExtra("result") ?: return
        // Missing strings become empty, except errmsg, which may stay null. Missing ints read as
        // 0.
        val fields = TermuxResultFields(
            stdout = result.getString("stdout").orEmpty(),
            stderr = result.getString("stderr").orEmpty(),
            exitCode = result.getInt("exitCode"),
            err = result.getInt("err"),
            errmsg = result.getString("errmsg"),
        )
        // A manifest receiver is created by the system and gets no injection, so the singleton
        // bridge is fetched through the entry point.
        EntryPointAccessors.fromApplication(context.applicationContext, Dependencies::class.java)
            .termuxBridge()
            .complete(requestId, classifyResult(fields))
    }
}
