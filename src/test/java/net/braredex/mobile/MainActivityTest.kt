/*
 * Drives MainActivity under Robolectric and checks the whole update flow against an HTTPS
 * MockWebServer that acts as a tunnelling proxy for the update host. The companion's init starts
 * that server once and points the JVM's proxy and trust-store properties at it. Every test shares
 * two things: answers, which maps a path to a response, and served, which lists the requested
 * paths in order. reset clears both before each test. Each test fills answers, launches the
 * activity, and then polls with waitFor while idling the main looper, because the check and the
 * download finish off the main thread.
 */
package net.braredex.mobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import java.io.File
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Each job of the app, run from MainActivity against a local stand-in for https://updates.example. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    companion object {
        /** The update host's answer for each path; any other path gets a 404. */
        val answers = mutableMapOf<String, MockResponse>()
        /**
         * The dispatcher appends here from the server's threads while the test thread reads, hence
         * a copy-on-write list; CONNECT requests are never recorded.
         */
        val served = CopyOnWriteArrayList<String>()

        /**
         * This runs once, when the companion is first used, so the properties are set before any
         * HTTPS client in the JVM builds its default SSL context, which reads the trust store only
         * once.
         */
        init {
            // The update host: an HTTPS tunnelling proxy with a certificate for updates.example,
            // which the JVM's proxy and trust-store settings point AppUpdater's client at.
            val cert = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
            val server = MockWebServer()
            // The second argument makes the server expect a CONNECT first and only then speak TLS,
            // the way a proxy tunnel does.
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
            server.dispatcher = object : Dispatcher() {
                // The tunnel's policy: each CONNECT is answered and the connection upgraded to TLS.
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

                override fun dispatch(request: RecordedRequest): MockResponse {
                    // A CONNECT gets an empty 200 and is left out of served, so served holds only
                    // tunnelled paths such as "/version.json".
                    if (request.method == "CONNECT") return MockResponse()
                    served += request.path!!
                    // Any path without an answer gets a 404, for example "/app.apk" in a test that
                    // never sets one.
                    return answers[request.path] ?: MockResponse().setResponseCode(404)
                }
            }
            server.start()
            // The temporary PKCS12 store holds just the generated certificate; load(null, null)
            // creates it empty before the entry is added.
            val trust = File.createTempFile("updates", ".p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("updates.example", cert.certificate)
                trust.outputStream().use { store(it, "password".toCharArray()) }
            }
            System.setProperty("https.proxyHost", server.hostName)
            System.setProperty("https.proxyPort", server.port.toString())
            System.setProperty("javax.net.ssl.trustStore", trust.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "password")
        }
    }

    /**
     * Byte i is i wrapped to a signed byte, for example index 200 gives -56, so assertArrayEquals
     * catches truncated or reordered downloads.
     */
    private val apk = ByteArray(100_000) { it.toByte() }

    @Before
    fun reset() {
        answers.clear()
        served.clear()
    }

    /**
     * versionCode 16 must count as newer, since the same JSON with 15 produces no prompt; the
     * notes text ends up in the dialog message.
     */
    private fun newer(mandatory: Boolean = false) {
        answers["/version.json"] = MockResponse().setBody(
            """{"versionCode":16,"versionName":"0.7.7","apkUrl":"https://updates.example/app.apk",""" +
                """"mandatory":$mandatory,"notes":"Brže učitavanje"}""")
    }

    /** Idles the main looper until [done] or [millis] pass; the network work runs on other threads. */
    private fun waitFor(millis: Long = 10_000, done: () -> Boolean): Boolean {
        // Returns true as soon as done holds and false at the deadline; with { false } it serves
        // as a fixed pause that still idles the looper.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * setup() runs create, start and resume, so onCreate has started the update check by the time
     * this returns.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun prompt(): AlertDialog {
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog() != null })
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Starts the app against [json] and asserts that the check ends with no dialog. */
    private fun assertNoPrompt(json: MockResponse) {
        answers["/version.json"] = json
        start()
        assertTrue(waitFor { "/version.json" in served })
        // served is filled before the response reaches the app, so this pause gives the answer
        // time to be parsed before the null check.
        waitFor(500) { false } // lets the answer come back
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun startShowsWebViewAndChecksForUpdate() {
        val activity = start()
        assertTrue(activity.findViewById<View>(R.id.webview) is WebView)
        assertNotNull(activity.supportActionBar)
        assertTrue(waitFor { "/version.json" in served })
    }

    @Test
    fun optionalUpdatePromptsAndCanBeDismissed() {
        newer()
        start()
        val dialog = prompt()
        val shadow = shadowOf(dialog)
        assertEquals("102bet Mobile — ažuriranje", shadow.title)
        // The message joins versionName and notes with a blank line.
        assertEquals("Nova verzija 0.7.7 je dostupna.\n\nBrže učitavanje", shadow.message)
        assertEquals("Ažuriraj", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("Kasnije", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertTrue(shadow.isCancelable)
    }

    @Test
    fun mandatoryUpdateCannotBeDismissed() {
        newer(mandatory = true)
        start()
        val dialog = prompt()
        assertTrue(shadowOf(dialog).message.endsWith("\n\nOvo ažuriranje je obavezno."))
        // A mandatory update hides the negative button and blocks cancel, so the user cannot close
        // the prompt without acting on it.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun noPromptForSameVersionHttpErrorOrMissingKey() {
        // These cover the same versionCode as the running build, an HTTP 500, and JSON without
        // apkUrl; none of them may prompt.
        assertNoPrompt(MockResponse().setBody(
            """{"versionCode":15,"versionName":"0.7.6","apkUrl":"https://updates.example/app.apk"}"""))
        assertNoPrompt(MockResponse().setResponseCode(500))
        assertNoPrompt(MockResponse().setBody("""{"versionCode":16,"versionName":"0.7.7"}"""))
    }

    @Test
    fun updateWithoutGrantOpensInstallSettingsOnly() {
        newer()
        val activity = start()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false) // not reset between tests
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:net.braredex.mobile", started.dataString)
        waitFor(500) { false }
        // Only version.json was fetched, which shows that without the install grant the APK is
        // never requested.
        assertEquals(listOf("/version.json"), served)
    }

    @Test
    fun updateWithGrantDownloadsAndCommitsInstallSession() {
        newer()
        answers["/app.apk"] = MockResponse().setBody(Buffer().write(apk))
        val activity = start()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val application = shadowOf(activity.application)
        // The INSTALL_STATUS broadcast marks the end of the download-and-commit path; after it the
        // cached file must match apk byte for byte, and exactly one session for this package must
        // exist.
        assertTrue(waitFor { application.broadcastIntents.any { it.action == "net.braredex.mobile.INSTALL_STATUS" } })
        assertArrayEquals(apk, File(activity.cacheDir, "update.apk").readBytes())
        assertEquals("net.braredex.mobile", activity.packageManager.packageInstaller.allSessions.single().appPackageName)
        // With the grant in place no settings screen is opened.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failedDownloadShowsErrorAndLeavesNoApk() {
        // There are two failure modes: an HTTP 404, and a body cut off by a dropped connection.
        for (failure in listOf(MockResponse().setResponseCode(404),
                MockResponse().setBody(Buffer().write(apk)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))) {
            // The reset stops prompt() from returning the previous iteration's dialog.
            ShadowAlertDialog.reset()
            newer()
            answers["/app.apk"] = failure
            val activity = start()
            // A stale file is written first, so the later check proves the failure path deletes
            // update.apk and not merely that it never existed.
            File(activity.cacheDir, "update.apk").writeText("stale")
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
            val update = prompt()
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The identity check waits for a dialog other than the update prompt, which is the
            // error dialog.
            assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog() !== update })
            assertEquals("Greška", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            // No partial APK and no install session are left after either failure.
            assertFalse(File(activity.cacheDir, "update.apk").exists())
            assertTrue(activity.packageManager.packageInstaller.allSessions.isEmpty())
        }
    }

    @Test
    fun installStatusStartsConfirmIntentOnlyWhenPendingWithOne() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The broadcast is limited to this package and idled so the receiver runs; the helper then
        // returns whatever activity the receiver started, if any.
        fun send(status: Int, withConfirm: Boolean): Intent? {
            val intent = Intent("net.braredex.mobile.INSTALL_STATUS").setPackage(activity.packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
            if (withConfirm) intent.putExtra(Intent.EXTRA_INTENT, confirm)
            activity.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(activity).nextStartedActivity
        }
        // The confirm intent is launched only when the status is pending user action and an
        // EXTRA_INTENT is present.
        assertNull(send(PackageInstaller.STATUS_PENDING_USER_ACTION, withConfirm = false))
        assertNull(send(PackageInstaller.STATUS_SUCCESS, withConfirm = true))
        val started = send(PackageInstaller.STATUS_PENDING_USER_ACTION, withConfirm = true)!!
        assertEquals(confirm.action, started.action)
        // FLAG_ACTIVITY_NEW_TASK must be set on the started intent.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        controller.destroy() // the receiver goes with the activity
        // After destroy the same broadcast starts nothing, showing that the receiver is
        // unregistered with the activity.
        assertNull(send(PackageInstaller.STATUS_PENDING_USER_ACTION, withConfirm = true))
    }
}
