/*
 * Robolectric tests drive MainActivity through its real buttons and fields against a MeshStub HTTP
 * server on loopback. Each test points the app at the stub with system properties before launching
 * the activity. It then waits for background network work to post its results to the main looper.
 * Views are found by their position in the layout, and results are read from the status TextView,
 * toasts, dialogs, shared preferences and the stub's stored packs.
 */
package com.selletec.aianswer

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.ServerSocket
import meshstub.MeshStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var stub = MeshStub("tok", "+15550100")
    private lateinit var a: MainActivity

    @Before fun pointAtStub() = point(stub)
    @After fun stopStub() = stub.stop()

    private fun point(s: MeshStub) {
        System.setProperty("gtv.meshBase", s.base)
        System.setProperty("gtv.bridgeToken", "tok")
    }

    /**
     * Binding port 0 picks a free port, and closing the socket leaves nothing listening there, so
     * requests fail quickly with a refused connection.
     */
    private fun meshUnreachable() =
        System.setProperty("gtv.meshBase", ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" })

    private fun launch() { a = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Takes the first child of the content view's first child and lists its children in order;
     * field, status and click all depend on that layout order.
     */
    private fun views() = ((a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        .getChildAt(0) as ViewGroup).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }
    /**
     * Index 0 is the owner name and index 1 is the opener.
     */
    private fun field(i: Int) = views().filterIsInstance<EditText>()[i]
    private fun status() = (views()[7] as TextView).text.toString()
    private fun click(label: String) = views().filterIsInstance<Button>().first { it.text == label }.performClick()
    private fun pref(key: String) = a.getSharedPreferences("gtv_ai_answer", MODE_PRIVATE).getString(key, null)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Runs queued main-looper tasks, which is where results posted from background threads are
     * applied.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms and idles the main looper each time so posted results land, failing with
     * "timed out" after 15 seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20); idle()
        }
    }

    private fun save(name: String, opener: String) {
        field(0).setText(name); field(1).setText(opener)
        click("Save identity + greeting")
    }

    @Test fun opensWithStoredIdentityOrDefaults() {
        launch()
        assertEquals("Alex", field(0).text.toString())
        assertTrue(field(1).text.startsWith("Hello, this is Alex's personal answering service"))
        // Writes the prefs directly, and the relaunch shows that stored values replace the
        // defaults.
        a.getSharedPreferences("gtv_ai_answer", MODE_PRIVATE).edit().putString("owner_name", "Kim").putString("opener", "Kim here.").commit()
        launch()
        assertEquals("Kim", field(0).text.toString())
        assertEquals("Kim here.", field(1).text.toString())
    }

    @Test fun copiesDivertTemplate() {
        launch()
        click("Copy no-answer divert template")
        val clip = a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("**61*+1YOURDID*11#", clip.getItemAt(0).text.toString())
        assertEquals("Copied — replace YOURDID", toast())
    }

    @Test fun savedGreetingGoesLiveAtDid() {
        launch()
        save("Sam", "Sam's phone, who is calling?")
        waitFor { status().startsWith("Save HTTP") }
        assertTrue(status(), status().startsWith("Save HTTP 200\n") && "Sam's AI" in status())
        assertEquals("Saved — DID IVR will use this opener", toast())
        assertEquals("Sam", pref("owner_name"))
        assertEquals("Sam's phone, who is calling?", pref("opener"))
        click("Check DID / IVR status")
        waitFor { status().startsWith("HTTP") }
        assertTrue(status(), status().startsWith("HTTP 200\n") && "+15550100" in status() && "live" in status())
        assertTrue(status(), "Sam's AI" in status() && "Sam's phone, who is calling?" in status())
    }

    @Test fun blankOpenerStopsSaveAndBlankNameSavesAsAlex() {
        launch()
        save("Sam", "   ")
        assertEquals("Opener required", toast())
        // The status still shows its initial text, so a blank opener stops before any request is
        // sent.
        assertEquals("DID status: tap Check…", status())
        assertNull(pref("owner_name"))
        // A one-space name is stored as "Alex", and the pack goes to stack "alex-personal" with
        // ai_name "Alex's AI".
        save(" ", "Hi there")
        waitFor { status().startsWith("Save HTTP") }
        assertEquals("Alex", pref("owner_name"))
        assertEquals(setOf("alex-personal"), stub.packs.keys)
        assertEquals("Alex's AI", stub.packs["alex-personal"]!!.getString("ai_name"))
    }

    @Test fun saveAndStatusFailuresAreReported() {
        // With the wrong token the stub answers 401, yet the assertions expect the name to be kept
        // locally and no pack to be stored.
        System.setProperty("gtv.bridgeToken", "wrong")
        launch()
        save("Sam", "Hi there")
        waitFor { status().startsWith("Save HTTP") }
        assertTrue(status(), status().startsWith("Save HTTP 401"))
        assertEquals("Save failed", toast())
        assertEquals("Sam", pref("owner_name"))
        assertTrue(stub.packs.isEmpty())
        // The second save reaches no server, so the status shows "Save failed: " and the toast
        // shows "Saved locally only".
        meshUnreachable()
        click("Save identity + greeting")
        waitFor { status().startsWith("Save failed: ") }
        assertEquals("Saved locally only", toast())
        click("Check DID / IVR status")
        waitFor { status().startsWith("fail: ") }
    }

    @Test fun newerBuildIsOfferedForDownload() {
        // The default stub advertises version_code 1, so it is replaced by one offering version 2
        // with a fixed apk_url.
        stub.stop()
        stub = MeshStub("tok", "+15550100", 2, "0.2.0", "https://voicehub.example/ai-answer-0.2.0.apk")
        point(stub)
        launch()
        // The test expects launch alone to show one dialog from the check run at start; the
        // explicit check adds a second.
        waitFor { ShadowDialog.getShownDialogs().size == 1 }
        click("Check for update")
        waitFor { ShadowDialog.getShownDialogs().size == 2 }
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Robolectric records the started intent instead of opening it, so its action and URL can
        // be checked.
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://voicehub.example/ai-answer-0.2.0.apk", intent.dataString)
    }

    @Test fun sameBuildIsUpToDate() {
        launch()
        click("Check for update")
        waitFor { toast() == "Up to date" }
        assertNull(ShadowAlertDialog.getLatestDialog())
    }

    @Test fun updateCheckFailureIsShownOnlyWhenAsked() {
        meshUnreachable()
        launch()
        // Something that must not happen cannot be waited for, so the test sleeps, idles and then
        // asserts that the quiet check at launch posted no toast.
        Thread.sleep(300); idle()
        assertNull(toast())
        click("Check for update")
        waitFor { toast() != null }
        assertTrue(toast().startsWith("Update check failed: "))
        Thread.sleep(300); idle()
        // Exactly one toast proves that the launch check stayed silent even after the manual check
        // finished.
        assertEquals(1, ShadowToast.shownToastCount())
        assertNull(ShadowAlertDialog.getLatestDialog())
    }
}
