/*
 * Performs blocking HTTP GET and form-encoded POST requests with HttpURLConnection and returns the
 * response body as text. Both request methods pass the connection's input stream to readStream.
 * Malformed URLs and I/O failures print a stack trace and end in null.
 */
package com.obsanix.carbmanager.utils

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class HTTPURLConnection {

    companion object {

        private const val TAG = "HTTPURLConnection"
    }

    /**
     * Uses the connection's default GET method. A status of 400 or more makes inputStream throw
     * IOException, so that request returns null.
     */
    fun doGet(urlString: String?): String? {

        try {
            val targetURL = URL(urlString)
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = targetURL.openConnection() as HttpURLConnection
                val inputStream: InputStream = BufferedInputStream(urlConnection.inputStream)
                return readStream(inputStream)
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                urlConnection!!.disconnect()
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        return null
    }

    fun doPost(urlString: String, params: String): String? {

        try {
            val url = URL(urlString)
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = url.openConnection() as HttpURLConnection
                // doOutput has to be set before outputStream is requested, or the connection
                // refuses a request body.
                urlConnection.requestMethod = "POST"
                urlConnection.doOutput = true
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val outputStream = urlConnection.outputStream
                // params must already be form-encoded; Kotlin's toByteArray sends it as UTF-8.
                outputStream.write(params.toByteArray())
                outputStream.flush()
                outputStream.close()

                val responseCode: Int = urlConnection.responseCode
                // Only 200 counts as success, so a 201 or 204 is logged and returns null.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Logger.e(TAG, "doPost - error - responseCode: $responseCode, responseMessage: ${urlConnection.responseMessage}")
                    return null
                }

                val inputStream: InputStream = BufferedInputStream(urlConnection.inputStream)
                return readStream(inputStream)

            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                urlConnection!!.disconnect()
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        return null
    }


    /**
     * Joins lines with '\n', so a body "a\r\nb" comes back as "a\nb\n" with a trailing newline
     * added. The text is also printed to standard output before the reader is closed.
     */
    private fun readStream(inputStream: InputStream): String {
        val reader = BufferedReader(InputStreamReader(inputStream))
        val result = StringBuilder()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            result.append(line).append('\n')
        }
        println(result.toString())

        reader.close()

        return result.toString()
    }
}
