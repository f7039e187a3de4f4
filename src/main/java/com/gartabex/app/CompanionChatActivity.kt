/*
 * Runs a text chat with a server-side companion. Each send appends the user's line to a single
 * TextView transcript, disables the send button, and hands the device id and message to an
 * AsyncTask that posts them and parses a JSON reply. onPostExecute runs back on the main thread.
 * It re-enables the button and either appends the reply or shows a toast, so this screen has at
 * most one request in flight at a time.
 */
package com.gartabex.app

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import android.os.AsyncTask
import org.json.JSONObject

class CompanionChatActivity : AppCompatActivity() {

    companion object {
        private const val BASE_URL = "https://api.filter-service.example:8443"
    }

    private lateinit var scrollView: ScrollView
    private lateinit var transcriptView: TextView
    private lateinit var inputField: EditText
    private lateinit var sendButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_companion_chat)

        transcriptView = findViewById(R.id.transcriptView)
        scrollView = findViewById(R.id.scrollView)
        inputField = findViewById(R.id.inputField)
        sendButton = findViewById(R.id.sendButton)

        // Lets the TextView scroll on its own; the enclosing ScrollView is also moved to the
        // bottom after each append.
        transcriptView.movementMethod = ScrollingMovementMethod()

        appendToTranscript("Companion", "Hi. I'm here if you want to talk through what's going on, or just take a breath together. What's happening?")

        sendButton.setOnClickListener {
            val text = inputField.text.toString().trim()
            // Whitespace-only input is dropped without clearing the field or disabling the button.
            if (text.isEmpty()) return@setOnClickListener

            appendToTranscript("You", text)
            inputField.text.clear()
            sendButton.isEnabled = false

            // Argument order matters: doInBackground reads index 0 as the device id and index 1 as
            // the message.
            SendMessageTask().execute(resolveDeviceId(), text)
        }
    }

    private fun appendToTranscript(speaker: String, text: String) {
        transcriptView.append("\n\n$speaker: $text")
        // Deferred with post so the scroll runs after layout has measured the new text; scrolling
        // at once could stop short of the last line.
        scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    private fun resolveDeviceId(): String {
        return DeviceIdentity.getDeviceId(this)
    }

    /**
     * An inner class so onPostExecute can reach the activity's views; the task therefore holds a
     * reference to the activity until it finishes.
     */
    private inner class SendMessageTask : AsyncTask<String, Void, String?>() {
        override fun doInBackground(vararg params: String?): String? {
            // A null argument returns null, which onPostExecute reports the same way as a network
            // failure.
            val deviceId = params[0] ?: return null
            val message = params[1] ?: return null

            return try {
                val url = URL("$BASE_URL/companion_chat.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Connect and read each allow 20 s; exceeding either throws and becomes a null
                // result.
                conn.connectTimeout = 20000
                conn.readTimeout = 20000

                val postData = "device_id=${URLEncoder.encode(deviceId, "UTF-8")}" +
                        "&message=${URLEncoder.encode(message, "UTF-8")}"

                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(postData)
                    writer.flush()
                }

                val statusCode = conn.responseCode
                // The HTTP code only chooses which stream to read; success is decided solely by
                // the JSON status field being "ok".
                val stream = if (statusCode in 200..299) conn.inputStream else conn.errorStream
                val responseText = BufferedReader(InputStreamReader(stream)).use { it.readText() }

                val json = JSONObject(responseText)
                // A status of "ok" without a reply field yields an empty string, which is appended
                // as an empty companion line rather than treated as failure.
                if (json.optString("status") == "ok") json.optString("reply") else null
            } catch (e: Exception) {
                null
            }
        }

        override fun onPostExecute(reply: String?) {
            sendButton.isEnabled = true
            if (reply != null) {
                appendToTranscript("Companion", reply)
            } else {
                Toast.makeText(
                    this@CompanionChatActivity,
                    "Couldn't reach support right now. Please try again.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
