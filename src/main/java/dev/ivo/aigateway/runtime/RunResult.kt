/*
 * Bundles several unrelated roles into one class, and classId picks the role at construction.
 * Every role keeps its state in the two untyped fields embedding and labels. Each method casts
 * those fields to the types its role expects, so calling it on another role fails with
 * ClassCastException. The roles are: a run's result (0); a hub client that opens certificate-pinned
 * WebSocket connections and health probes (2); the connection listener that sends a hello message
 * (1); a replay guard for sealed requests; a signer; a decoder that turns model outputs into an
 * embedding or top-k labels (4); the runner chosen for a package with the backends skipped (5); a
 * recipe outcome (3); and a TLS server socket factory (8). Connecting runs open, then OkHttp's
 * handshake, then the listener's onOpen.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package dev.ivo.aigateway.runtime

import dev.ivo.aigateway.model.ModelManifest
import dev.ivo.aigateway.model.ModelPackage
import dev.ivo.aigateway.node.HubEndpoint
import dev.ivo.aigateway.node.HubLink
import dev.ivo.aigateway.node.NodeProtocol
import dev.ivo.aigateway.node.`OkHttpConnector$Sock`
import dev.ivo.aigateway.sealing.NodeSealing
import dev.ivo.aigateway.sealing.Sealing
import dev.ivo.aigateway.sealing.`Sealing$DeviceSigner`
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.net.ServerSocket
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.PriorityQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import dev.ivo.aigateway.combineEmbeddings
import dev.ivo.aigateway.latest
import dev.ivo.aigateway.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Several roles share this class, told apart by [classId]; [embedding] and [labels] hold the state of the
 * role in use.
 */
class RunResult : WebSocketListener, `Sealing$DeviceSigner`, NanoHTTPD.ServerSocketFactory {
    /**
     * Fixed at construction; it decides which casts of embedding and labels are valid and which
     * branch toString takes.
     */
    @JvmField
    val classId: Byte

    /**
     * Holds, by role: the OkHttpClient (2), the manifest output (4), the runner (5), the Sock (1),
     * the key-to-expiry map (replay guard), public key bytes (signer), the server socket factory (8),
     * the code string (3) or a decoded embedding (0).
     */
    @JvmField
    var embedding: Any? = null

    /**
     * Holds, by role: the User-Agent string, label names, the read-only skipped list, the
     * ConnectionPool, the expiry queue, the PrivateKey, the TLS protocols, the detail string or
     * a label list.
     */
    @JvmField
    var labels: Any? = null

    /**
     * Hub client role. The read timeout of 0 never times out a long-lived WebSocket read, and the
     * 20 s ping keeps the link active instead.
     */
    constructor(version: String) : super() {
        classId = 2
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(10L, TimeUnit.SECONDS)
        builder.readTimeout(0L, TimeUnit.SECONDS)
        builder.writeTimeout(30L, TimeUnit.SECONDS)
        builder.pingInterval(20L, TimeUnit.SECONDS)
        // Retries and redirects are off, so a request goes only to the URL it was given and a
        // failed attempt is not repeated.
        builder.retryOnConnectionFailure(false)
        builder.followRedirects(false)
        builder.followSslRedirects(false)
        embedding = builder.build()
        // For example, version "1.4" gives the User-Agent "aigateway-node/1.4".
        labels = "aigateway-node/" + version
    }

    /**
     * Decoder role; decode reads the output spec and label names from these fields.
     */
    constructor(modelPackage: ModelPackage) : super() {
        classId = 4
        embedding = modelPackage.manifest.output
        labels = modelPackage.labels
    }

    /**
     * unmodifiableList wraps the list instead of copying it, so later changes to skipped stay
     * visible here.
     */
    constructor(runner: ModelRunner, skipped: ArrayList<*>) : super() {
        classId = 5
        this.embedding = runner
        labels = Collections.unmodifiableList(skipped)
    }

    /**
     * General constructor, used for plain results (0), the WebSocket listener (1) and any other
     * role given its two fields directly.
     */
    constructor(first: Any?, second: Any?, classId: Byte) : super() {
        this.classId = classId
        embedding = first
        labels = second
    }

    /**
     * Id 8 leaves both fields null; any other id starts an empty replay window for check.
     */
    constructor(classId: Byte) : super() {
        this.classId = classId
        when (classId.toInt()) {
            8 -> {}
            else -> {
                embedding = HashMap<String, Long>()
                // Entries are [expiresAt, key], ordered by expiry.
                labels = PriorityQueue<Array<Any>>(Comparator { a, b -> (a[0] as Long).compareTo(b[0] as Long) })
            }
        }
    }

    override fun alg(): String {
        return "es256"
    }

    /** Rejects stale or replayed sealed requests and records the accepted one until it expires. */
    @Synchronized
    @Throws(Sealing.SealingException::class)
    fun check(request: Sealing.Request, now: Long) {
        // Times are in seconds, and a skew of up to 300 s either way is accepted. For example, now
        // 1000 with issuedAt 1301 gives skew -301, which is rejected.
        val skew = now - request.issuedAt
        if (skew > 300L || skew < -300L) {
            throw Sealing.SealingException("sealed_stale", "request issued $skew s from the node's clock")
        }
        val seen = embedding as HashMap<String, Long>
        val expiry = labels as PriorityQueue<Array<Any>>
        // Expired entries are pruned first, so the size cap below counts only live keys.
        while (!expiry.isEmpty() && now >= (expiry.peek()[0] as Long)) {
            val entry = expiry.poll()
            // Only drop the key if it was not recorded again with a later expiry.
            if (entry[0] == seen[entry[1] as String]) {
                // For example, a key recorded with expiry 700 and again with 900 has two queue
                // entries. Polling the 700 entry finds 900 in the map, so the key stays.
                seen.remove(entry[1] as String)
            }
        }
        // The key is the hex of the encrypted payload, so the same ciphertext sent twice counts as
        // one request.
        val key = Sealing.hex(request.enc)
        val prior = seen[key]
        if (prior != null && now < prior) {
            throw Sealing.SealingException("sealed_replay", "this request was already received")
        }
        // When 65536 keys are live, a new request is refused instead of evicting an older key.
        if (seen.size >= 65536) {
            throw Sealing.SealingException("busy", "too many sealed requests in the replay window")
        }
        // A request is accepted only until issuedAt+300, and it stays recorded until issuedAt+600.
        // Any resend inside the acceptance window is therefore still caught as a replay.
        val expiresAt = request.issuedAt + 600L
        seen[key] = expiresAt
        expiry.add(arrayOf(expiresAt, key))
    }

    @Throws(IOException::class)
    override fun create(): ServerSocket {
        // Server socket factory for NanoHTTPD. The enabled TLS protocols come from labels, and
        // client certificates are neither requested nor required.
        val socket = (embedding as SSLServerSocketFactory).createServerSocket() as SSLServerSocket
        socket.enabledProtocols = labels as Array<String>
        socket.useClientMode = false
        socket.wantClientAuth = false
        socket.needClientAuth = false
        return socket
    }

    /**
     * Kind 1 returns the combined embedding; any other kind returns scored labels. Either way the
     * result is a classId 0 RunResult with one field set and the other null.
     */
    fun decode(list: ArrayList<FloatArray>): RunResult {
        val output = embedding as ModelManifest.Output
        val kind = output.kind
        val dim = output.dim
        if (kind == 1) {
            // Only the first output's length is checked against dim. For example, dim 384 with a
            // 768-value output throws.
            if (list[0].size == dim) {
                val combined = combineEmbeddings(list, output.normalize)
                // The result holds its own copy of the combined array.
                return RunResult(combined.clone(), null, 0.toByte())
            }
            throw IllegalStateException("model output has " + list[0].size + " values, manifest says dim " + dim)
        }
        var scores = combineEmbeddings(list, false)
        if (output.softmax) {
            // The maximum is subtracted before exp so large scores cannot overflow. For example,
            // [1000, 999] gives exp 1 and 0.368, then probabilities 0.731 and 0.269; exp(1000)
            // alone would be infinite.
            var max = Float.NEGATIVE_INFINITY
            for (i in scores.indices) {
                max = Math.max(max, scores[i])
            }
            // The exponentials and their sum are kept in double and narrowed to float only at the
            // end.
            val exps = DoubleArray(scores.size)
            var sum = 0.0
            for (i in scores.indices) {
                exps[i] = Math.exp((scores[i] - max).toDouble())
                sum += exps[i]
            }
            val probabilities = FloatArray(scores.size)
            for (i in scores.indices) {
                probabilities[i] = (exps[i] / sum).toFloat()
            }
            scores = probabilities
        }
        val labelNames = labels as List<String>
        // For example, a negative topK gives 0, and topK 10 with 3 scores gives 3.
        val k = Math.min(Math.max(output.topK, 0), scores.size)
        val top = IntArray(k)
        val result: ArrayList<Label>
        if (k == 0) {
            result = ArrayList()
        } else {
            // Keeps the indices of the k highest scores, sorted descending, by insertion.
            var count = 0
            for (index in scores.indices) {
                val score = scores[index]
                // A score enters only while the list is short or when it is strictly above the
                // smallest kept score, so a tie never displaces an earlier index.
                if (count != k || java.lang.Float.compare(score, scores[top[k - 1]]) > 0) {
                    val nextCount: Int
                    var pos: Int
                    if (count < k) {
                        nextCount = count + 1
                        pos = count
                    } else {
                        nextCount = count
                        pos = k - 1
                    }
                    // Lower-ranked entries shift down one slot until an equal or higher score is
                    // met. For example, scores [0.1, 0.5, 0.3] with k=2 give top [0], then [1,0],
                    // then [1,2].
                    while (pos > 0) {
                        val previous = pos - 1
                        if (java.lang.Float.compare(score, scores[top[previous]]) <= 0) {
                            break
                        }
                        top[pos] = top[previous]
                        pos--
                    }
                    top[pos] = index
                    count = nextCount
                }
            }
            result = ArrayList(count)
            for (i in 0 until count) {
                val index = top[i]
                // An index past the label names is shown by number; for example, index 7 with 5
                // names gives "#7".
                result.add(Label(if (index < labelNames.size) labelNames[index] else "#$index", scores[index]))
            }
        }
        return RunResult(null, Collections.unmodifiableList(result), 0.toByte())
    }

    /**
     * Listener role. The reason reads like "SocketTimeoutException: timeout", or just the class
     * name when there is no message. The code is 0 when no HTTP response arrived. The failure goes
     * to the HubLink held as the pool's delegate.
     */
    override fun onFailure(webSocket: WebSocket, e: Throwable, response: Response?) {
        val reason = if (e.message == null) e.javaClass.simpleName
        else StringBuilder(e.javaClass.simpleName).append(": ").append(e.message).toString()
        val pool = labels as ConnectionPool
        val sock = embedding as `OkHttpConnector$Sock`
        val code = if (response == null) 0 else response.code
        (pool.delegate as HubLink).onGone(sock, reason, code, false)
    }

    /** Listener role: a text frame from the hub goes to the link's dispatcher. */
    override fun onMessage(webSocket: WebSocket, text: String) {
        val pool = labels as ConnectionPool
        (pool.delegate as HubLink).onMessage(embedding as `OkHttpConnector$Sock`, text)
    }

    /** Listener role: the hub closes; the close is answered and the link learns the code. */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
        (labels as ConnectionPool).closed(embedding as `OkHttpConnector$Sock`, code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        (labels as ConnectionPool).closed(embedding as `OkHttpConnector$Sock`, code, reason)
    }

    /**
     * The Sock is marked open before the link check, so a superseded connection still records its
     * WebSocket.
     */
    override fun onOpen(ws: WebSocket, response: Response) {
        (embedding as `OkHttpConnector$Sock`).ws = ws
        (embedding as `OkHttpConnector$Sock`).open = true
        val pool = labels as ConnectionPool
        val sock = embedding as `OkHttpConnector$Sock`
        val link = pool.delegate as HubLink
        // If the link has moved on to another socket, this stale connection sends nothing. The
        // comparison is made under the link's lock.
        synchronized(link) {
            if (sock !== link.socket) {
                return
            }
        }
        val backend = link.backend
        val sealing = backend.sealing as NodeSealing?
        val name = link.name
        val appVersion = link.appVersion
        val models = backend.models()
        val device = link.device
        val direct = link.backend.direct()
        val probe = latest
        val protections = link.backend.protections()
        val hello: String
        try {
            // A null device is sent as an empty object. direct, probe and protections are added
            // only when non-null.
            val json = JSONObject().put("type", "hello").put("name", name).put("appVersion", appVersion)
                .put("models", models).put("device", device ?: JSONObject())
            if (direct != null) {
                json.put("direct", direct)
            }
            if (probe != null) {
                json.put("probe", probe)
            }
            if (protections != null) {
                json.put("protections", protections)
            }
            hello = json.toString()
        } catch (e: JSONException) {
            // JSONException is rethrown unchecked.
            throw IllegalStateException(e)
        }
        val bundle: JSONObject? = if (sealing == null) {
            null
        } else {
            // The bundle is read under the sealing object's lock, the same lock other code uses on
            // that object.
            synchronized(sealing) {
                sealing.bundle
            }
        }
        // The hello JSON and the bundle, which may be null, are combined by withJobKey into the
        // first message sent.
        sock.send(NodeProtocol.withJobKey(hello, bundle))
    }

    /**
     * Returns at once with ws set, while the handshake runs on OkHttp's threads. The bearer token
     * and User-Agent go on the initial request.
     */
    fun open(endpoint: HubEndpoint, pool: ConnectionPool): `OkHttpConnector$Sock` {
        val builder = Request.Builder()
        builder.url(endpoint.url)
        builder.header("Authorization", "Bearer " + endpoint.token)
        builder.header("User-Agent", labels as String)
        val request = builder.build()
        val sock = `OkHttpConnector$Sock`()
        val client = pinnedClient(embedding as OkHttpClient, endpoint)
        // The listener carries the Sock and the pool, so events can be sent back to the HubLink
        // that is the pool's delegate.
        val listener = RunResult(sock, pool, 1.toByte())
        // OkHttp adds the upgrade headers (permessage-deflate offered), limits the handshake to
        // HTTP/1.1 and runs it on its own threads.
        sock.ws = client.newWebSocket(request, listener)
        return sock
    }

    /**
     * Health check against /healthz with 3 s timeouts and no pings. The enqueued callback wraps
     * onResult.
     */
    fun probe(endpoint: HubEndpoint, onResult: Any) {
        val builder = (embedding as OkHttpClient).newBuilder()
        builder.connectTimeout(3L, TimeUnit.SECONDS)
        builder.readTimeout(3L, TimeUnit.SECONDS)
        builder.pingInterval(0L, TimeUnit.SECONDS)
        val client = pinnedClient(builder.build(), endpoint)
        val requestBuilder = Request.Builder()
        requestBuilder.url(endpoint.httpBase() + "/healthz")
        requestBuilder.header("User-Agent", labels as String)
        val request = requestBuilder.build()
        client.newCall(request).enqueue(ConnectionPool(onResult, 15.toByte()))
    }

    override fun publicKey(): ByteArray {
        // A copy is returned, so callers cannot change the stored key.
        return (embedding as ByteArray).clone()
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    override fun sign(bs: ByteArray): ByteArray {
        // SHA-256 with ECDSA matches the "es256" name; Java produces a DER-encoded signature.
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(labels as PrivateKey)
        signature.update(bs)
        return signature.sign()
    }

    /**
     * For example, code "busy" with an empty detail prints "busy"; with a detail it prints "busy:
     * <detail>".
     */
    override fun toString(): String {
        when (classId.toInt()) {
            3 -> {
                val code = embedding as String
                val detail = labels as String
                return code + (if (detail.isEmpty()) "" else ": " + detail)
            }
            else -> return super.toString()
        }
    }

    class Label(@JvmField val label: String, @JvmField val score: Float)

    companion object {
        @JvmStatic
        fun httpClient(endpoint: HubEndpoint): OkHttpClient {
            val builder = OkHttpClient.Builder()
            builder.connectTimeout(15L, TimeUnit.SECONDS)
            builder.readTimeout(60L, TimeUnit.SECONDS)
            builder.followRedirects(false)
            builder.followSslRedirects(false)
            return pinnedClient(builder.build(), endpoint)
        }

        /** Without a pinned certificate hash the client is returned unchanged. */
        @JvmStatic
        fun pinnedClient(client: OkHttpClient, endpoint: HubEndpoint): OkHttpClient {
            // The pin is the hex SHA-256 of the leaf certificate's DER encoding, compared without
            // regard to case.
            val certSha256 = endpoint.certSha256 ?: return client
            try {
                val trustManager = object : X509TrustManager {
                    @Throws(CertificateException::class)
                    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
                        // Only the server side is trusted through this manager; client chains
                        // always fail.
                        throw CertificateException("client certificates are not accepted")
                    }

                    @Throws(CertificateException::class)
                    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                        if (chain.isEmpty()) {
                            throw CertificateException("empty certificate chain")
                        }
                        // Only chain[0], the leaf, is hashed; the rest of the chain is ignored.
                        val digest = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                        if (!Sealing.hex(digest).equals(certSha256, ignoreCase = true)) {
                            throw CertificateException("hub certificate pin mismatch")
                        }
                    }

                    override fun getAcceptedIssuers(): Array<X509Certificate> {
                        return arrayOf()
                    }
                }
                val context = SSLContext.getInstance("TLS")
                // The context gets no key managers and this trust manager as its only one.
                context.init(null, arrayOf<TrustManager>(trustManager), null)
                val builder = client.newBuilder()
                val socketFactory = context.socketFactory
                builder.sslSocketFactory(socketFactory, trustManager)
                // The certificate itself is pinned, so the host name is not checked again.
                val hostnameVerifier = HostnameVerifier { _, _ -> true }
                builder.hostnameVerifier(hostnameVerifier)
                return builder.build()
            } catch (e: GeneralSecurityException) {
                // TLS setup errors are rethrown unchecked, with the cause kept.
                throw IllegalStateException("TLS setup failed: " + e.message, e)
            }
        }
    }
}
