/*
 * Stand-in for the ads server, which is not reachable here: HTTP on 127.0.0.1 through okhttp's
 * MockWebServer, its data in memory, seeded from stubs/server/seed.json and the photos in
 * stubs/server/media. Ads come in pages of PAGE_SIZE as {count, next, previous, results}; a page that
 * does not exist is a 404. An uploaded ad is kept as not active, with its photos, until a moderator
 * activates it.
 */
package adsserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File
import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

const val PAGE_SIZE = 3

class AdsServer(seedDir: File = File("stubs/server")) : Dispatcher() {

    private val gson = Gson()
    private val seed = File(seedDir, "seed.json").reader().use { gson.fromJson(it, JsonObject::class.java) }
    val ads = seed.getAsJsonArray("ads").map { it.asJsonObject }.toMutableList()
    val devices = ArrayList<JsonObject>()
    val media = File(seedDir, "media").listFiles()!!.associate { it.name to it.readBytes() }.toMutableMap()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Starts listening on a free port of 127.0.0.1 and gives the base URL. */
    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        return when {
            request.method == "POST" && path == "/fcm/" -> {
                devices.add(gson.fromJson(request.body.readUtf8(), JsonObject::class.java))
                json(201, devices.last())
            }
            request.method == "POST" && path == "/ads/" -> upload(request)
            path == "/ads/" -> page(url)
            path.startsWith("/ads/") -> ads.find { it["id"].asString == url.pathSegments[1] }
                ?.let { json(200, out(it, url)) } ?: notFound()
            path == "/categories/" -> json(200, seed["categories"])
            path == "/advertise/" -> json(200, seed["advertise"])
            path.startsWith("/media/") -> media[url.pathSegments[1]]
                ?.let { MockResponse().setBody(Buffer().write(it)) } ?: notFound()
            else -> notFound()
        }
    }

    /** Active ads, narrowed by `search` (in the text) or `category`, ordered by `sort` on the price. */
    private fun page(url: HttpUrl): MockResponse {
        val search = url.queryParameter("search")
        val category = url.queryParameter("category")
        var found = ads.filter {
            it["is_active"].asBoolean && (search == null || it["text"].asString.contains(search, true)) &&
                (category == null || it["category"].asString == category)
        }
        when (url.queryParameter("sort")) {
            "asc" -> found = found.sortedBy { it["price"].asInt }
            "desc" -> found = found.sortedByDescending { it["price"].asInt }
        }
        val pages = maxOf(1, (found.size + PAGE_SIZE - 1) / PAGE_SIZE)
        val page = url.queryParameter("page")?.toIntOrNull() ?: 1
        if (page !in 1..pages) return notFound()
        fun link(n: Int) = if (n in 1..pages) url.newBuilder().setQueryParameter("page", "$n").build().toString() else null
        val body = JsonObject()
        body.addProperty("count", found.size)
        body.addProperty("next", link(page + 1))
        body.addProperty("previous", link(page - 1))
        body.add("results", JsonArray().apply {
            found.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { add(out(it, url)) }
        })
        return json(200, body)
    }

    /** Keeps a multipart ad: its fields, its photos under `main_image` and `images`, not yet active. */
    private fun upload(request: RecordedRequest): MockResponse {
        val ad = JsonObject()
        val images = JsonArray()
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"]!!
                val name = Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
                if ("filename=" in disposition) {
                    val file = "upload${media.size}.jpg"
                    media[file] = part.body.readByteArray()
                    if (name == "main_image") ad.addProperty(name, file) else images.add(file)
                } else {
                    val value = part.body.readUtf8()
                    if (name == "price" || name == "category") ad.addProperty(name, value.toInt())
                    else ad.addProperty(name, value)
                }
            }
        }
        ad.addProperty("id", ads.maxOf { it["id"].asInt } + 1)
        ad.addProperty("is_active", false)
        ad.add("images", images)
        ads.add(ad)
        return json(201, out(ad, request.requestUrl!!))
    }

    /** The ad as served: its photos' names become links to /media/. */
    private fun out(ad: JsonObject, url: HttpUrl) = ad.deepCopy().apply {
        fun link(name: JsonElement) = JsonPrimitive(url.resolve("/media/${name.asString}").toString())
        get("main_image")?.let { add("main_image", link(it)) }
        getAsJsonArray("images")?.let { add("images", JsonArray().apply { it.forEach { name -> add(link(name)) } }) }
    }

    private fun notFound() = json(404, JsonObject().apply { addProperty("detail", "Not found.") })

    private fun json(code: Int, body: JsonElement) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}
