/*
 * The payment server's client: ktor with JSON, the server's address from the system property
 * taptap.payment.server, the signed-in user's token and a time stamp on every request, and the
 * server's clock (X-Server-Time, in seconds) fed to TapTime. call sends one request and turns its
 * failures into PaymentExceptions.
 */
package com.taptap.payment.sdk.net

import com.taptap.payment.sdk.exception.ErrorCode
import com.taptap.payment.sdk.exception.PaymentException
import com.taptap.payment.sdk.net.bean.ERROR
import com.taptap.payment.sdk.net.bean.METHOD
import com.taptap.payment.sdk.net.bean.RESPONSE
import com.taptap.payment.sdk.service.TapSDKManager
import com.taptap.payment.sdk.utils.report
import com.taptap.payment.track.TapPaymentTechnologyTrack
import com.taptap.sdk.kit.internal.net.TapTime
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.parametersOf
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Shared by every caller, so the one client, its base address and its plugins serve all payment
 * requests; call is the only request path shown here.
 */
object PaymentNet {

    /**
     * The module comes from METHOD so that channel entries in response bodies decode to their
     * METHOD subclasses; TapSDKManager.user also decodes the signed-in account with this same
     * instance.
     */
    val json = Json { serializersModule = METHOD.serializersModule }

    val client = HttpClient(CIO) {
        install(ContentNegotiation) { json(json) }
        // This block is applied as each request is built, so the token and the X-Timestamp are
        // read at send time rather than once when the client is created.
        defaultRequest {
            // The CONFIG paths are relative, so they are resolved against this base; the base
            // needs its trailing slash, or the resolved path would replace the base's last segment
            // instead of appending to it.
            url(System.getProperty("taptap.payment.server", "https://payment.example/"))
            // With nobody signed in the Authorization header is left off, but call already refuses
            // to send in that case.
            TapSDKManager.user?.let { header(HttpHeaders.Authorization, "Bearer ${it.accessToken}") }
            header("X-Timestamp", TapTime.getCurrentTimeInMillis())
        }
        HttpResponseValidator {
            // This runs on every response, failures included; a missing or non-numeric
            // X-Server-Time reaches TapTime as null, and the value is whole seconds, not
            // milliseconds.
            validateResponse { TapTime.fixInvalidTime(it.headers["X-Server-Time"]?.toIntOrNull()) }
        }
    }

    object CONFIG {
        /**
         * Holds a relative, already encoded path; it is open so that each endpoint object below
         * can be a subclass, and call accepts nothing else.
         */
        open class URLPath(val encodedPath: String)

        object PRODUCTS {
            object QUERY : URLPath("payment/v1/products/query")
        }

        object CHECKOUTV2 : URLPath("payment/v2/checkout")

        object REGIONS {
            object LIST : URLPath("payment/v1/regions")
            object UPDATE : URLPath("payment/v1/regions/update")
            object CURRENT : URLPath("payment/v1/regions/current")
        }

        object ORDERSV2 {
            object CREATE : URLPath("payment/v2/orders/create")
            object DETAIL : URLPath("payment/v2/orders/detail")
            object AUTHORIZE : URLPath("payment/v2/orders/authorize")
            object UNFINISHED : URLPath("payment/v2/orders/unfinished")
            object FINISH : URLPath("payment/v2/orders/finish")
        }
    }

    /**
     * A business_code_error carries its ErrorCode number in code: a known number maps back to its
     * ErrorCode, and an unknown one such as 999 falls back to NETWORK_ERROR; a null or any other
     * error name gives INTERNAL_SERVER_ERROR.
     */
    fun ERROR.toErrorCode(): ErrorCode = when (error) {
        "invalid_time" -> ErrorCode.TIME_NOT_SYNC
        "access_denied" -> ErrorCode.NOT_LOGIN
        "business_code_error" -> ErrorCode.fromInt(code) ?: ErrorCode.NETWORK_ERROR
        else -> ErrorCode.INTERNAL_SERVER_ERROR
    }

    /**
     * Sends a GET, or a form POST when form is given, and gives the success envelope's data.
     * Without a signed-in user it fails with NOT_LOGIN before sending.
     */
    suspend inline fun <reified T> call(path: CONFIG.URLPath, form: Map<String, String>? = null): T {
        // The check comes before startNetWorkPerformance, so a call without a user leaves no
        // performance record.
        if (TapSDKManager.user == null) throw PaymentException(ErrorCode.NOT_LOGIN, "No user is signed in")
        val encodedPath = path.encodedPath
        // The start time is stored under the path, and each sendNetWorkPerformanceResult below
        // removes it again to compute the duration.
        TapPaymentTechnologyTrack.startNetWorkPerformance(encodedPath)
        val response: HttpResponse = try {
            if (form == null) {
                client.get(encodedPath)
            } else {
                // parametersOf takes a list of values per key, so each form value is wrapped in a
                // one-element list.
                client.submitForm(encodedPath, parametersOf(form.mapValues { listOf(it.value) }))
            }
        } catch (t: Throwable) {
            t.report()
            // No response arrived, so the record carries size 0 and status -1.
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, "NETWORK_ERROR", encodedPath, 0L, -1)
            throw PaymentException(ErrorCode.NETWORK_ERROR, t.message ?: "Unknown Exception")
        }
        // The body's byte count goes only into the performance records; the status is kept for the
        // same records.
        val size = response.readBytes().size.toLong()
        val statusCode = response.status.value
        val data = try {
            // A JsonConvertException here means the body does not fit the success envelope, so it
            // is decoded again as the failure envelope.
            response.body<RESPONSE.SUCCESS<T>>().data
        } catch (e: JsonConvertException) {
            val error = try {
                response.body<RESPONSE.FAILED>().data
            } catch (e: JsonConvertException) {
                // The body fits neither envelope: this ERROR has a null error, which toErrorCode
                // maps to INTERNAL_SERVER_ERROR.
                ERROR().also { it.message = "INTERNAL_SERVER_ERROR" }
            }
            val code = error.toErrorCode()
            TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(false, code.name, encodedPath, size, statusCode)
            throw PaymentException(code, error.message)
        }
        TapPaymentTechnologyTrack.sendNetWorkPerformanceResult(true, "", encodedPath, size, statusCode)
        // A success envelope whose data is null, such as {"data":null}, throws
        // IllegalStateException here rather than a PaymentException, and it does so after the call
        // was already recorded as a success.
        return checkNotNull(data)
    }
}
