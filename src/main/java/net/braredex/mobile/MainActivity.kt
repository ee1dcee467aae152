package net.braredex.mobile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.braredex.mobile.update.AppUpdater

/** The launcher activity: shows the WebView and starts the in-app update check. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The receiver is in place before any install can be started from the update prompt.
        AppUpdater.registerInstallStatusReceiver(this)
        AppUpdater.checkAndPromptUpdate(this)
    }
}
