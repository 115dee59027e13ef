package com.nx.android.game

import android.os.Bundle
import android.view.SurfaceHolder
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.ViewTreeViewModelStoreOwner
import androidx.savedstate.ViewTreeSavedStateRegistryOwner
import com.nx.android.R
import com.nx.android.core.ui.ProvideAppLocale
import com.nx.android.core.ui.theme.NxTheme
import com.nx.android.data.AppLog
import dagger.hilt.android.AndroidEntryPoint
import java.lang.ref.WeakReference

@AndroidEntryPoint
class GameActivity : AppCompatActivity(), SurfaceHolder.Callback {

    // What this activity was launched to run, taken from the launch intent.
    private var mPackPath: String? = null
    private var mPackTitleId: String? = null
    private var mPackName: String? = null
    private var mForceRebuild: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Held weakly so this static reference does not keep a destroyed activity alive.
        currentInstance = WeakReference(this)

        mPackPath = intent.getStringExtra(EXTRA_PACK)
        // An empty title id is stored as null.
        mPackTitleId = intent.getStringExtra(EXTRA_TITLE_ID)?.takeIf { it.isNotEmpty() }
        mPackName = intent.getStringExtra(EXTRA_NAME) ?: ""
        mForceRebuild = intent.getBooleanExtra(EXTRA_REBUILD, false)

        immersive()
        drawOverCutout()

        // Host already running: just rebuild the game UI on this window.
        if (hostRunning) {
            installGameUi()
            setupExternalDisplay()
            return
        }
        // This check comes after the hostRunning check, so a relaunch onto a running host works
        // without a pack extra.
        if (mPackPath.isNullOrEmpty()) {
            toast(getLocale().str(R.string.game_no_game_to_run))
            endProcess()
            return
        }

        // Adopt a host that is already prepared, unless another start has claimed it.
        if (preparePhase == PreparePhase.READY && !startClaimed
            && preparedHostPath.isNotEmpty()) {
            // Claimed before starting, so a later onCreate cannot adopt the same prepared host a
            // second time.
            startClaimed = true
            startGame(preparedHostPath)
            return
        }

        // Not prepared yet: show the loading page and run the prepare here.
        showLoading()
        startPrepare()
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /** Show the themed loading page full screen while the host is prepared. */
    private fun showLoading() {
        // Stays false while the loading page replaces the game UI.
        gameUiReady = false
        val compose = ComposeView(this).also { v ->
            ViewTreeLifecycleOwner.set(v, this)
            ViewTreeViewModelStoreOwner.set(v, this)
            ViewTreeSavedStateRegistryOwner.set(v, this)
            v.setContent {
                NxTheme {
                    ProvideAppLocale(getLocale()) { LoadingPage() }
                }
            }
        }
        setContentView(compose)
    }

    companion object {
        const val EXTRA_PACK = "pack"
        const val EXTRA_TITLE_ID = "title_id"
        const val EXTRA_NAME = "name"
        const val EXTRA_REBUILD = "rebuild"

        /**
         * These flags are static, so they outlive any single activity instance and are shared
         * between instances.
         */
        @Volatile private var hostRunning = false
        @Volatile internal var startClaimed = false
        @Volatile internal var preparedHostPath: String = ""
        internal var currentInstance: WeakReference<GameActivity>? = null
    }

    private var gameUiReady = false
}
