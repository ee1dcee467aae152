package net.braredex.mobile.update

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.BufferedInputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.braredex.mobile.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * In-app APK updater.  A small version.json manifest is pulled from the
 * update host.  If the manifest's versionCode is greater than the
 * running app's, we ask the user to approve the download, fetch the
 * APK with OkHttp, and hand it off to a PackageInstaller session.
 *
 * SECURITY:
 *   - The manifest and APK are fetched over HTTPS.
 *   - The version.json is unsigned (any compromise of the update host
 *     would let an attacker change the version + apkUrl).
 *   - PackageInstaller performs the actual signature check at
 *     install time: the new APK MUST be signed with the same key
 *     as the running app or Android rejects it.
 *
 * UX:
 *   - Mandatory updates block the user from dismissing the prompt;
 *     optional updates can be deferred and are prompted again on the
 *     next check.
 *   - Once the user taps "A\u017euriraj", we download the APK, then call
 *     PackageInstaller.commit() — Android raises its own system
 *     confirmation dialog and we wait for the result broadcast.
 */
object AppUpdater {

    private const val TAG = "102bet/AppUpdater"

    private const val PACKAGE_NAME = "net.braredex.mobile"

    /** Manifest endpoint. */
    private const val VERSION_URL = "https://updates.example/version.json"

    /** Anything missing in version.json fails closed (no update). */
    private data class Manifest(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val mandatory: Boolean,
        val notes: String,
    )

    /**
     * callTimeout spans the whole call, including reading the body, so an APK download must finish
     * within 120 seconds.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Hit the manifest endpoint and, if a newer build is published,
     * surface a native alert dialog.  Safe to call from onCreate —
     * the network call is async and the UI shows up on the main
     * thread serially after the manifest comes back.
     */
    fun checkAndPromptUpdate(activity: AppCompatActivity) {
        MainScope().launch {
            // A null manifest, whatever the cause, ends the check without any dialog.
            val manifest = withContext(Dispatchers.IO) { fetchManifest() } ?: return@launch
            // Version code of this build.
            val currentCode = BuildConfig.VERSION_CODE
            Log.i(TAG, "version check: current=$currentCode remote=${manifest.versionCode} " +
                       "name=${manifest.versionName} mandatory=${manifest.mandatory}")
            // An equal versionCode counts as up to date, so only a strictly higher one prompts.
            if (manifest.versionCode <= currentCode) {
                Log.i(TAG, "no update needed")
                return@launch
            }
            // A dialog on a destroyed activity (one recreated on rotation, say) would crash the app;
            // the new activity runs its own check.
            if (activity.isDestroyed) return@launch
            presentUpdateDialog(activity, manifest)
        }
    }

    // ── internals ────────────────────────────────────────────────────

    private fun fetchManifest(): Manifest? {
        return try {
            val req = Request.Builder().url(VERSION_URL).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "version.json fetch failed: HTTP ${resp.code}")
                    return null
                }
                val body = resp.body?.string() ?: return null
                // getInt and getString throw on a missing or mistyped key, which the catch below
                // turns into null, so no update is shown. mandatory and notes default to false and
                // empty.
                val obj = JSONObject(body)
                Manifest(
                    versionCode = obj.getInt("versionCode"),
                    versionName = obj.getString("versionName"),
                    apkUrl      = obj.getString("apkUrl"),
                    mandatory   = obj.optBoolean("mandatory", false),
                    notes       = obj.optString("notes", ""),
                )
            }
        } catch (t: Throwable) {
            // Catching Throwable covers network errors and JSONException alike, and the caller
            // sees only null.
            Log.w(TAG, "version.json fetch exception: ${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    private fun presentUpdateDialog(activity: AppCompatActivity, m: Manifest) {
        val msg = buildString {
            append("Nova verzija ").append(m.versionName).append(" je dostupna.")
            if (m.notes.isNotBlank()) {
                append("\n\n").append(m.notes)
            }
            if (m.mandatory) append("\n\nOvo a\u017euriranje je obavezno.")
        }
        // A mandatory update cannot be dismissed with back or an outside tap and gets no "Kasnije"
        // button.
        val builder = AlertDialog.Builder(activity)
            .setTitle("102bet Mobile \u2014 a\u017euriranje")
            .setMessage(msg)
            .setCancelable(!m.mandatory)
            .setPositiveButton("A\u017euriraj") { _, _ ->
                ensureInstallPermission(activity) {
                    downloadAndInstall(activity, m)
                }
            }
        if (!m.mandatory) {
            builder.setNegativeButton("Kasnije", null)
        }
        builder.show()
    }

    /**
     * The user must grant per-app REQUEST_INSTALL_PACKAGES before we
     * can land an update.  If it is missing, open the system pref screen.
     */
    private fun ensureInstallPermission(activity: AppCompatActivity, then: () -> Unit) {
        // When the permission is already granted, go straight on. Otherwise `then` is dropped and
        // never runs.
        if (activity.packageManager.canRequestPackageInstalls()) {
            then(); return
        }
        Log.i(TAG, "requesting REQUEST_INSTALL_PACKAGES permission")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            .setData(Uri.parse("package:${activity.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // User grants on the system page; we don't get a callback, so
        // the update prompt only comes back on the next check.
        activity.startActivity(intent)
    }

    private fun downloadAndInstall(activity: AppCompatActivity, m: Manifest) {
        MainScope().launch {
            // The download runs on IO, and the error dialog is shown back on the main thread.
            val apkFile = withContext(Dispatchers.IO) { downloadApk(activity, m.apkUrl) }
            if (apkFile == null) {
                if (activity.isDestroyed) return@launch
                AlertDialog.Builder(activity)
                    .setTitle("Gre\u0161ka")
                    .setMessage("Nismo mogli da preuzmemo a\u017euriranje. Proveri internet i probaj ponovo.")
                    .setPositiveButton("U redu", null)
                    .show()
                return@launch
            }
            // Copying the APK into the session is file I/O, so it stays off the main thread.
            withContext(Dispatchers.IO) {
                installViaPackageInstaller(activity, apkFile)
            }
        }
    }

    private fun downloadApk(context: Context, apkUrl: String): File? {
        val out = File(context.cacheDir, "update.apk")
        return try {
            // Remove the previous file so a stale or partial APK is never returned from a later
            // attempt.
            if (out.exists()) out.delete()
            val req = Request.Builder().url(apkUrl).get().build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "apk download failed: HTTP ${resp.code}")
                    // This return leaves downloadApk itself, and use still closes the response on
                    // the way out.
                    return null
                }
                val source: BufferedInputStream = resp.body?.byteStream()
                    ?.let { BufferedInputStream(it) } ?: return null
                source.use { input ->
                    out.outputStream().use { fos -> input.copyTo(fos, bufferSize = 64 * 1024) }
                }
            }
            Log.i(TAG, "downloaded update apk: ${out.absolutePath} (${out.length()} bytes)")
            out
        } catch (t: Throwable) {
            Log.w(TAG, "apk download exception: ${t.javaClass.simpleName}: ${t.message}")
            // A failed copy can leave a truncated file, which is deleted so only complete
            // downloads reach the installer.
            if (out.exists()) out.delete()
            null
        }
    }

    /**
     * Open a PackageInstaller.Session, copy the APK over and commit.
     * The install result arrives as an INSTALL_STATUS_ACTION broadcast
     * handled by the receiver from registerInstallStatusReceiver.
     * Failures here are only logged, and a session already created is abandoned.
     */
    private fun installViaPackageInstaller(context: Context, apk: File) {
        var sessionId = -1
        try {
            val packageInstaller = context.packageManager.packageInstaller
            // The session only accepts an APK for this package name, and the declared size lets
            // the installer check free space first.
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply { setAppPackageName(PACKAGE_NAME); setSize(apk.length()) }
            sessionId = packageInstaller.createSession(params)
            // use closes the session after commit. The result arrives later by broadcast, not
            // here.
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite("update", 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out, bufferSize = 64 * 1024) }
                    // Flush the written bytes to storage before commit, so the installer reads the
                    // whole APK.
                    session.fsync(out)
                }
                // setPackage makes the broadcast explicit, so it still reaches the receiver
                // registered as not exported.
                val statusIntent = Intent(INSTALL_STATUS_ACTION).setPackage(context.packageName)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_MUTABLE
                // The session id doubles as the request code so each session gets its own
                // PendingIntent and FLAG_UPDATE_CURRENT cannot overwrite another session's.
                // FLAG_MUTABLE is needed because the installer fills in EXTRA_STATUS and the
                // confirm intent on delivery, and an immutable intent would arrive without them.
                val pi = PendingIntent.getBroadcast(context, sessionId, statusIntent, flags)
                session.commit(pi.intentSender)
                Log.i(TAG, "committed install session $sessionId; waiting for system confirmation dialog")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "installViaPackageInstaller failed", t)
            if (sessionId != -1) context.packageManager.packageInstaller.abandonSession(sessionId)
        }
    }

    private const val INSTALL_STATUS_ACTION = "net.braredex.mobile.INSTALL_STATUS"

    /**
     * Registers the receiver for install result broadcasts, so the
     * pending-user-action confirm intent actually launches the system
     * page.
     */
    fun registerInstallStatusReceiver(activity: AppCompatActivity) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter already limits this to one action, but the check keeps any other
                // intent from being handled.
                if (intent.action != INSTALL_STATUS_ACTION) return
                // -999 matches no STATUS_ constant, so a missing status falls through to the else
                // branch and is logged with its message.
                val status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    -999,
                )
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "(none)"
                when (status) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        if (confirm != null) {
                            // The confirm intent comes from the installer, and the flag lets the
                            // system page start in its own task.
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(confirm)
                            Log.i(TAG, "install status: pending user action \u2014 launching system confirm dialog")
                        } else {
                            Log.w(TAG, "install status: PENDING_USER_ACTION but no EXTRA_INTENT")
                        }
                    }
                    PackageInstaller.STATUS_SUCCESS ->
                        Log.i(TAG, "install status: SUCCESS \u2014 new apk installed")
                    else ->
                        Log.w(TAG, "install status: $status \u2014 $message")
                }
            }
        }
        val filter = IntentFilter(INSTALL_STATUS_ACTION)
        // From TIRAMISU an export flag can be passed, and NOT_EXPORTED limits delivery to
        // broadcasts sent from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(receiver, filter)
        }
        // The receiver holds the activity, so it is unregistered when the activity is destroyed.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) activity.unregisterReceiver(receiver)
        })
    }
}
