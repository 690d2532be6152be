/*
 * Builds a single scrolling screen in code where the owner edits a name and a spoken opener,
 * checks DID status, copies a call-divert template and checks for updates. Name and opener are
 * stored in the "gtv_ai_answer" shared preferences and read back into the text boxes on every
 * onCreate. Saving writes the preferences first, then POSTs a JSON prompt pack to the mesh service
 * on a background thread. Results from that thread and from MeshClient.didStatus reach the status
 * view only through the main-looper Handler. The views are lateinit fields set in onCreate, so
 * saveIdentity and the click handlers rely on onCreate having run first.
 */
package com.selletec.aianswer

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Owner prompt editor + DID/IVR status. */
class MainActivity : Activity() {
    /**
     * Worker threads post through this Handler because views may only be changed on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var nameBox: EditText
    private lateinit var openerBox: EditText
    /**
     * Both the status check and saveIdentity replace this whole text, so whichever result is
     * posted last is the one shown.
     */
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("gtv_ai_answer", MODE_PRIVATE)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(36, 48, 36, 36)
            setBackgroundColor(0xFF0B1A12.toInt())
        }
        root.addView(TextView(this).apply {
            text = "AI Answer"
            setTextColor(0xFFE8F5E9.toInt())
            textSize = 24f
        })
        root.addView(TextView(this).apply {
            text = "v0.1.1-patha\n\nMissed calls divert to your AI line.\n" +
                "Brain: Grok · Greeting: your opener (TTS)\n" +
                "SKU: \$399 · seat \$49/mo\n\n" +
                "Setup: buy DID → webhook voicehub.example Option E →\n" +
                "phone no-answer: **61*<DID>*11#"
            setTextColor(0xFFA5D6A7.toInt())
            textSize = 13f
            setPadding(0, 12, 0, 16)
        })

        root.addView(label("Your name (owner)"))
        nameBox = EditText(this).apply {
            setText(prefs.getString("owner_name", "Alex"))
            setTextColor(0xFFE8F5E9.toInt()); setHintTextColor(0xFF81C784.toInt())
            setBackgroundColor(0xFF1B3A24.toInt())
            setPadding(16, 16, 16, 16)
        }
        root.addView(nameBox)

        root.addView(label("Greeting / opener (spoken first)"))
        openerBox = EditText(this).apply {
            setText(prefs.getString("opener",
                "Hello, this is Alex's personal answering service — who are you and what do you want?"))
            setTextColor(0xFFE8F5E9.toInt()); setHintTextColor(0xFF81C784.toInt())
            setBackgroundColor(0xFF1B3A24.toInt())
            setPadding(16, 16, 16, 16)
            minLines = 3
        }
        root.addView(openerBox)

        root.addView(Button(this).apply {
            text = "Save identity + greeting"
            setOnClickListener { saveIdentity() }
        })

        status = TextView(this).apply {
            setTextColor(0xFFFFF176.toInt()); textSize = 12f
            text = "DID status: tap Check…"
            setPadding(0, 16, 0, 16)
        }
        root.addView(status)

        root.addView(Button(this).apply {
            text = "Check DID / IVR status"
            setOnClickListener {
                status.text = "Checking…"
                // didStatus calls back on its own worker thread, so the text is posted to the main
                // thread and cut to 1200 characters.
                MeshClient.didStatus { body -> main.post { status.text = body.take(1200) } }
            }
        })

        root.addView(Button(this).apply {
            text = "Copy no-answer divert template"
            setOnClickListener {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText(
                    "divert", "**61*+1YOURDID*11#"))
                Toast.makeText(this@MainActivity, "Copied — replace YOURDID", Toast.LENGTH_LONG).show()
            }
        })

        root.addView(Button(this).apply {
            text = "Check for update"
            setOnClickListener { AppUpdater.checkAndPrompt(this@MainActivity) }
        })

        // The form is wrapped in a ScrollView so it can scroll when it is taller than the screen.
        setContentView(ScrollView(this).apply { addView(root) })
        // An update check runs on every creation of the activity, passing true where the button's
        // call passes nothing.
        AppUpdater.checkAndPrompt(this, true)
    }

    private fun label(t: String) = TextView(this).apply {
        text = t; setTextColor(0xFF81C784.toInt()); textSize = 13f; setPadding(0, 12, 0, 6)
    }

    private fun saveIdentity() {
        // A blank name falls back to the default, so "   " is saved as that default, while a blank
        // opener stops the save entirely.
        val name = nameBox.text.toString().trim().ifBlank { "Alex" }
        val opener = openerBox.text.toString().trim()
        if (opener.isBlank()) { Toast.makeText(this, "Opener required", Toast.LENGTH_SHORT).show(); return }
        // Preferences are written before any network call, so a failed upload still leaves the
        // edits stored; apply() commits asynchronously.
        getSharedPreferences("gtv_ai_answer", MODE_PRIVATE).edit()
            .putString("owner_name", name)
            .putString("opener", opener)
            .apply()
        status.text = "Saving to mesh tenant pack…"
        Thread {
            try {
                val conn = (URL("${GtvConfig.meshBase}/v1/voice/prompt-pack?token=${GtvConfig.bridgeToken}")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer ${GtvConfig.bridgeToken}")
                    connectTimeout = 12000; readTimeout = 12000
                }
                // stack_id falls back to a fixed id when the config value is blank; a name of
                // "Sam" gives ai_name "Sam's AI" and business_line "Sam's personal phone line".
                val body = JSONObject()
                    .put("stack_id", GtvConfig.stackId.ifBlank { "alex-personal" })
                    .put("ai_name", "$name's AI")
                    .put("business_line", "$name's personal phone line")
                    .put("custom_prompt", opener)
                    .put("raw_instructions", true)
                    .put("personality", "custom")
                    .toString()
                // The inner try ensures disconnect runs whether the write or the read succeeds or
                // throws.
                try {
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    // Reading responseCode sends the request and blocks; for codes outside
                    // 200..299 the error stream is read, and if it is null the body becomes empty.
                    val code = conn.responseCode
                    val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader()?.readText().orEmpty()
                    main.post {
                        status.text = "Save HTTP $code\n${resp.take(500)}"
                        Toast.makeText(this, if (code in 200..299) "Saved — DID IVR will use this opener"
                            else "Save failed", Toast.LENGTH_LONG).show()
                    }
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                // Any failure, including connect or write errors, ends here, after the local save
                // has already happened.
                main.post { status.text = "Save failed: ${e.message}"
                    Toast.makeText(this, "Saved locally only", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }
}
