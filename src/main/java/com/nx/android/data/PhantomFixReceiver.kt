/*
 * Takes the code typed into a notification's inline reply and passes it to PhantomFix.submit.
 * goAsync keeps the broadcast open until submit's callback calls finish.
 */
package com.nx.android.data

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PhantomFixReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(PhantomFix.EXTRA_CODE)?.toString() ?: return
        val pending = goAsync()
        PhantomFix.submit(context, code) {
            pending.finish()
        }
    }
}
