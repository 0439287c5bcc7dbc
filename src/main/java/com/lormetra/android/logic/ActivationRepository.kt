/*
 * Sends an activation code to a remote endpoint and reports acceptance as a Result. The suspend
 * call builds a JSON body and runs a blocking HTTP post on the IO dispatcher. It maps every
 * outcome, including thrown exceptions, to success or failure, so callers need no try block.
 */
package com.lormetra.android.logic

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object ActivationRepository {
    suspend fun verifyCode(code: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Serialize the request body
            val jsonObject = JSONObject()
            jsonObject.put("code", code)

            val requestBody = jsonObject.toString().toRequestBody(JSON_MEDIA_TYPE)

            // Build the request
            val request = Request.Builder()
                .url("$BASE_URL/pay/verify_code_app")
                .post(requestBody)
                .build()

            // Execute the request (blocking, on the IO dispatcher)
            val response: Response = client.newCall(request).execute()

            // A non-2xx status becomes a failure carrying the code; for example, a 500 reply
            // yields "Server error: 500".
            if (response.isSuccessful == true) {
                val responseBodyString: String? = response.body?.string()
                if (responseBodyString != null) {

                    val responseJson = JSONObject(responseBodyString)

                    // optBoolean returns false when "success" is missing or not a boolean, so such
                    // replies fail with the server's message or "Unknown error".
                    if (responseJson.optBoolean("success") == true) {
                        return@withContext Result.success(true)
                    } else {
                        return@withContext Result.failure(Exception(responseJson.optString("message", "Unknown error")))
                    }

                } else {
                    return@withContext Result.failure(IOException("Empty response"))
                }

            } else {
                return@withContext Result.failure(IOException("Server error: ${response.code}"))
            }

        }
        catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    private const val BASE_URL = "https://activation.example"
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is reused for each verification call.
     */
    private val client = OkHttpClient()
}
