/*
 * Stand-in for the payment server (a billing service that can't be had here): a small HTTP server
 * on 127.0.0.1 that serves the products, prices, regions and payment methods of its data file
 * (payment-server.json beside it; a region without its own methods has the "default" ones), keeps each signed-in user's region, last-used method and
 * orders, and takes the usage-log posts. Orders it creates stay unpaid: only test code may set an
 * order's status to "paid". start() points the library's settings (taptap.payment.server,
 * taptap.log.server) at it.
 */
package com.taptap.payment.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PaymentServer {
    class Order(
        val id: String,
        val user: String,
        val productId: String,
        val method: JsonObject,
        val accountId: String?,
        var status: String = "unpaid"
    )

    class LogPost(val host: String, val path: String, val records: JsonArray)

    private class Failure(val status: Int, val error: String, val code: Int, message: String) : Exception(message)

    private val data = Json.parseToJsonElement(
        PaymentServer::class.java.getResource("/payment-server.json")!!.readText()
    ).jsonObject
    private val regionOf = mutableMapOf<String, String>()
    private val lastUsedOf = mutableMapOf<String, String>()
    val orders = linkedMapOf<String, Order>()
    val logs = mutableListOf<LogPost>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address get() = "http://127.0.0.1:${server.address.port}"

    fun start(): PaymentServer {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                exchange.sendResponseHeaders(500, -1)
            } finally {
                exchange.close()
            }
        }
        server.start()
        System.setProperty("taptap.payment.server", "$address/")
        System.setProperty("taptap.log.server", address)
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString()
        if (path.contains("/putrecords/")) {
            val host = path.split("/")[1]
            synchronized(logs) { logs.add(LogPost(host, path.removePrefix("/$host/"), Json.parseToJsonElement(body).jsonArray)) }
            return send(exchange, 200, "{}")
        }
        if (path.startsWith("/pay/")) {
            return send(exchange, 200, "<html><body>Payment page of ${path.removePrefix("/pay/")}</body></html>")
        }
        val form = (body.ifEmpty { null } ?: exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val answer = try {
            val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                ?: throw Failure(401, "access_denied", 0, "Sign in first")
            val time = exchange.requestHeaders.getFirst("X-Timestamp")?.toLongOrNull() ?: 0L
            if (abs(time - System.currentTimeMillis()) > 5 * 60 * 1000L) {
                throw Failure(400, "invalid_time", 0, "The device's clock is off")
            }
            synchronized(this) { route(path.removePrefix("/"), user, form) }
        } catch (failure: Failure) {
            val error = buildJsonObject {
                put("error", failure.error)
                put("code", failure.code)
                put("message", failure.message)
            }
            return send(exchange, failure.status, buildJsonObject { put("data", error) }.toString())
        }
        send(exchange, 200, buildJsonObject { put("data", answer) }.toString())
    }

    private fun send(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (text.startsWith("<")) "text/html" else "application/json")
        exchange.responseHeaders.add("X-Server-Time", (System.currentTimeMillis() / 1000).toString())
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun String.obj() = data[this]!!

    private fun regionOf(user: String) = regionOf[user] ?: "default_region".obj().jsonPrimitive.content

    private fun region(id: String) = "regions".obj().jsonArray.firstOrNull { it.jsonObject["id"]?.jsonPrimitive?.content == id }

    private fun product(id: String?) = "products".obj().jsonArray.firstOrNull { it.jsonObject["id"]?.jsonPrimitive?.content == id }?.jsonObject

    private fun price(product: JsonObject, user: String) = product["prices"]!!.jsonObject[regionOf(user)]!!

    private fun methods(user: String) = "methods".obj().jsonObject.let { it[regionOf(user)] ?: it["default"]!! }.jsonArray.map { it.jsonObject }

    private fun businessError(code: Int, message: String) = Failure(400, "business_code_error", code, message)

    private fun order(id: String?, user: String) = orders[id]?.takeIf { it.user == user } ?: throw businessError(1, "No order $id")

    private fun Order.json() = buildJsonObject {
        put("id", id)
        put("goods_open_id", productId)
        put("token", "otoken-$id")
        put("purchase_token", "ptoken-$id")
        put("status", status)
        when (method["provider"]?.jsonPrimitive?.content) {
            "stripe" -> {
                put("client_secret", "secret-$id")
                put("publishable_key", "publishable_key".obj())
            }
            "braintree" -> put("client_token", "ctoken-$id")
            else -> put("url", "$address/pay/$id")
        }
    }

    private fun route(path: String, user: String, form: Map<String, String>): JsonElement = when (path) {
        "payment/v1/products/query" -> {
            val ids = form["product_ids"].orEmpty().split(",")
            buildJsonObject {
                put("list", JsonArray(ids.mapNotNull { product(it) }.map { product ->
                    JsonObject(product - "prices" + ("price" to price(product, user)) + ("region_id" to JsonPrimitive(regionOf(user))))
                }))
                put("unavailable_product_ids", JsonArray(ids.filter { product(it) == null }.map { JsonPrimitive(it) }))
            }
        }

        "payment/v2/checkout" -> {
            val product = product(form["goods_open_id"]) ?: throw businessError(1, "No product ${form["goods_open_id"]}")
            val methods = methods(user)
            val lastUsed = lastUsedOf[user] ?: "last_used".obj().jsonPrimitive.content
            buildJsonObject {
                put("goods_name", product["name"]!!)
                put("price", price(product, user))
                put("quantity", form["quantity"]?.toInt() ?: 1)
                put("app", "app".obj())
                put("region", region(regionOf(user))!!)
                put("methods", JsonArray(methods))
                put("last_used", methods.firstOrNull { it["method_hash"]?.jsonPrimitive?.content == lastUsed } ?: JsonNull)
            }
        }

        "payment/v1/regions" -> buildJsonObject { put("regions", "regions".obj()) }
        "payment/v1/regions/current" -> region(regionOf(user))!!
        "payment/v1/regions/update" -> {
            val id = form["region_id"]
            if (region(id.orEmpty()) == null) throw businessError(1, "No region $id")
            regionOf[user] = id!!
            JsonObject(emptyMap())
        }

        "payment/v2/orders/create" -> {
            if (product(form["goods_open_id"]) == null) throw businessError(1, "No product ${form["goods_open_id"]}")
            val method = methods(user).firstOrNull { it["method_hash"]?.jsonPrimitive?.content == form["method_hash"] }
                ?: throw businessError(1, "No method ${form["method_hash"]}")
            lastUsedOf[user] = form["method_hash"]!!
            val order = Order("order-${orders.size + 1}", user, form["goods_open_id"]!!, method, form["account_id"])
            orders[order.id] = order
            order.json()
        }

        "payment/v2/orders/detail" -> order(form["id"], user).json()
        "payment/v2/orders/authorize" -> {
            val order = order(form["id"], user)
            if (order.status == "unpaid") throw businessError(4, "Order ${order.id} is not approved")
            buildJsonObject { put("params", JsonObject(emptyMap())) }
        }

        "payment/v2/orders/unfinished" ->
            buildJsonObject { put("list", JsonArray(orders.values.filter { it.user == user && it.status == "paid" }.map { it.json() })) }

        "payment/v2/orders/finish" -> {
            val order = orders.values.firstOrNull { it.user == user && "ptoken-${it.id}" == form["purchase_token"] }
                ?: throw businessError(1, "No purchase ${form["purchase_token"]}")
            if (order.status != "paid") throw businessError(4, "Order ${order.id} is ${order.status}")
            order.status = "finished"
            order.json()
        }

        else -> throw Failure(404, "not_found", 0, "No call $path")
    }
}
