/*
 * Keeps log records and sends them in the background as a JSON array to https://getHost()/urlPath;
 * the system property taptap.log.server, when set, takes the place of "https:/" (runs point it at
 * the server stand-in). Records that fail to send are kept for the next send.
 */
package com.taptap.sdk.openlog.internal.log

import com.taptap.sdk.kit.internal.TapLogger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json

abstract class BaseTapLogQueue {
    abstract val tag: String
    abstract val urlPath: String

    abstract fun getHost(): String

    private val records = mutableListOf<Map<String, String>>()
    private val executor = Executors.newSingleThreadExecutor()

    fun put(record: Map<String, String>) {
        synchronized(records) { records.add(record) }
        executor.execute { send() }
    }

    private fun send() {
        val batch = synchronized(records) { records.toList().also { records.clear() } }
        if (batch.isEmpty()) return
        val base = System.getProperty("taptap.log.server", "https:/")
        try {
            val connection = URL("$base/${getHost()}/$urlPath").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(Json.encodeToString(batch).toByteArray()) }
            check(connection.responseCode == 200) { "log server answered ${connection.responseCode}" }
            connection.disconnect()
        } catch (e: Exception) {
            TapLogger.logd(tag, "send failed: $e")
            synchronized(records) { records.addAll(0, batch) }
        }
    }
}
