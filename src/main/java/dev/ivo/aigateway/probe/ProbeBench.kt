/*
 * Measures on-device inference speed and packages the results as a JSON report. For each backend,
 * run times a reference model and two matrix-multiply models within a shared 20-second budget.
 * Both ref and matmul open a session, invoke it once untimed, and then time repeated invokes; run
 * merges their numbers and failure texts, using describe, round1 and percentile. Companion helpers
 * measure memory-copy bandwidth, decode images downsampled, and encode ALPN protocol lists. The
 * same class also serves as a NanoHTTPD server socket factory and as an OkHttp socket adapter
 * factory for sockets whose class name starts with a Conscrypt package prefix.
 */
package dev.ivo.aigateway.probe

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.iki.elonen.NanoHTTPD
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.util.Arrays
import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter
import okio.Buffer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ProbeBench(@JvmField val classId: Byte) : NanoHTTPD.ServerSocketFactory, DeferredSocketAdapter.Factory {

    /**
     * The owner argument is ignored; only classId is kept.
     */
    constructor(owner: Any?, classId: Byte) : this(classId)

    @Throws(NoSuchMethodException::class)
    override fun create(sslSocket: SSLSocket): SocketAdapter {
        // Walks up the superclass chain until it finds a class whose simple name is
        // OpenSSLSocketImpl. The original class is kept so the error message can name it. Reaching
        // a class with no superclass throws AssertionError rather than returning an adapter.
        var socketImpl: Class<in SSLSocket> = sslSocket.javaClass
        val sockClz = socketImpl
        while (socketImpl.simpleName != "OpenSSLSocketImpl") {
            socketImpl = socketImpl.superclass
                ?: throw AssertionError("No OpenSSLSocketImpl superclass of socket of type $sockClz")
        }
        return AndroidSocketAdapter(socketImpl)
    }

    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return sslSocket.javaClass.name.startsWith("com.google.android.gms.org.conscrypt.")
    }

    // Throughput of repeated invocations in giga-operations per second.
    @Throws(Exception::class)
    fun matmul(backend: `ProbeBench$Backend`, model: File, inputSize: Int): Double {
        var runs = 0
        var start = 0L
        var end = 0L
        backend.open(model, inputSize).use { session ->
            session.invoke()
            start = System.nanoTime()
            val deadline = start + 700_000_000L
            do {
                session.invoke()
                runs++
                end = System.nanoTime()
            } while (end < deadline || runs < 2)
        }
        return runs * 1.34217728E08 / ((end - start) / 1e9) / 1e9
    }

    @Throws(Exception::class)
    fun ref(backend: `ProbeBench$Backend`, model: File, result: JSONObject) {
        // The reported load time covers both open and the first invoke, so that first call is not
        // counted among the latency samples.
        val loadStart = System.nanoTime()
        backend.open(model, 150528).use { session ->
            session.invoke()
            val loaded = System.nanoTime()
            result.put("refModel", "aigw-ref-cnn-v1").put("refModelLoadMs", round1((loaded - loadStart) / 1e6))
            // The 2.5 s sampling window starts only after loading ends.
            val deadline = loaded + 2_500_000_000L
            val latencies = ArrayList<Double>()
            // At most 200 runs; at least 3 even past the deadline.
            while (latencies.size < 200) {
                val runStart = System.nanoTime()
                if (runStart >= deadline && latencies.size >= 3) break
                session.invoke()
                latencies.add((System.nanoTime() - runStart) / 1e6)
            }
            val size = latencies.size
            val samples = DoubleArray(size) { latencies[it] }
            result.put("refModelP50Ms", round1(percentile(samples, 50.0)))
                .put("refModelP95Ms", round1(percentile(samples, 95.0))).put("refModelRuns", size)
        }
    }

    @Throws(JSONException::class)
    fun run(backends: ArrayList<`ProbeBench$Backend`>, modelDir: File): JSONObject {
        val start = System.nanoTime()
        val runtimes = JSONArray()
        val skipped = ArrayList<String>()
        for (backend in backends) {
            // The budget is checked only before a backend starts. A backend that begins at 19 s
            // can therefore push elapsedSec past 20. Backends that are skipped here get no entry
            // in runtimes.
            if ((System.nanoTime() - start) / 1e9 > 20.0) {
                skipped.add(backend.name() + ": over the time budget")
                continue
            }
            val entry = JSONObject().put("backend", backend.name()).put("runtime", backend.runtime())
            if (backend.threads() > 0) {
                entry.put("threads", backend.threads())
            }
            // Failures from each model are caught separately, so one broken model does not stop
            // the others from being measured.
            val refError: String? = try {
                ref(backend, File(modelDir, "aigw-ref-cnn-v1.tflite"), entry)
                null
            } catch (e: Throwable) {
                describe(e)
            }
            val fp32Error: String? = try {
                entry.put("fp32MatmulGflops",
                    round1(matmul(backend, File(modelDir, "aigw-ref-matmul-fp32-v1.tflite"), 65536)))
                null
            } catch (e: Throwable) {
                describe(e)
            }
            try {
                entry.put("int8MatmulGops",
                    round1(matmul(backend, File(modelDir, "aigw-ref-matmul-int8-v1.tflite"), 0)))
            } catch (e: Throwable) {
                skipped.add(backend.name() + ": int8 matmul: " + describe(e))
            }
            // An entry gets an error field only when both ref and fp32 fail; otherwise each
            // failure is listed under skipped. int8 failures always go to skipped. The entry is
            // added to runtimes in every case.
            if (refError != null && fp32Error != null) {
                entry.put("error", refError)
            } else {
                if (refError != null) {
                    skipped.add(backend.name() + ": aigw-ref-cnn-v1: " + refError)
                }
                if (fp32Error != null) {
                    skipped.add(backend.name() + ": fp32 matmul: " + fp32Error)
                }
            }
            runtimes.put(entry)
        }
        val result = JSONObject().put("budgetSec", 20.0).put("runtimes", runtimes)
        if (skipped.isNotEmpty()) {
            result.put("skipped", JSONArray(skipped))
        }
        result.put("elapsedSec", round1((System.nanoTime() - start) / 1e9))
        return result
    }

    companion object {
        @JvmStatic
        @Throws(InterruptedException::class)
        fun memCopyGBps(threads: Int): Double {
            // threads must be at least 1, because RAM / 0 throws ArithmeticException.
            val RAM = 32 * 1024 * 1024
            val ITERS = 3

            val src = ByteArray(RAM)
            val dst = ByteArray(RAM)

            // Fill src
            for (i in src.indices step 4096) {
                // Touching one byte per 4096 writes into each page of src before copying starts.
                src[i] = i.toByte()
            }

            var best = 0.0

            for (iter in 0 until ITERS) {
                val start = System.nanoTime()
                val chunkSize = RAM / threads

                val threadsArray = Array<Thread?>(threads) { null }
                for (t in 0 until threads) {
                    val off = t * chunkSize
                    val len = if (t == threads - 1) RAM - off else chunkSize  // last chunk gets remainder
                    threadsArray[t] = Thread(Runnable { System.arraycopy(src, off, dst, off, len) })
                    threadsArray[t]!!.start()
                }
                for (thread in threadsArray) {
                    thread!!.join()
                }

                // The timing includes creating and joining the threads. The best of the three
                // passes is kept; for example, 2 × 32 MiB in 0.01 s gives about 6.7 GB/s.
                val secs = (System.nanoTime() - start) / 1_000_000_000.0
                // bytes read plus bytes written
                val gbps = (2.0 * RAM / secs) / 1e9
                if (gbps > best) best = gbps
            }

            return round1(best)
        }

        // First message line, with slash-delimited path segments removed, capped at 160 chars.
        @JvmStatic
        fun describe(t: Throwable): String {
            val detail = t.message
            // The greedy regex removes everything from the first slash to the last slash of each
            // run without spaces or colons. For example, "FileNotFoundException: /data/x/m.tflite"
            // becomes "FileNotFoundException: m.tflite". The 160-character cap is applied after
            // this removal.
            val text = (t.javaClass.getSimpleName() + (if (detail == null) "" else ": " + detail.split("\n", limit=2)[0])).replace("/[^\\s:]*/".toRegex(), "")
            return if (text.length > 160) text.substring(0, 160) else text
        }

        @JvmStatic
        fun decode(maxSize: Int, data: ByteArray): Bitmap {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw IllegalArgumentException("not a decodable image (JPEG, PNG, WebP, GIF, BMP or HEIF expected)")
            }
            var sample = 1
            // The sample size doubles for as long as halving again would still leave the longest
            // side at or above maxSize. For example, a 4000×3000 image with maxSize 1000 gives
            // sample 4, which decodes to 1000×750.
            while ((maxOf(bounds.outWidth, bounds.outHeight) / (sample shl 1)) >= maxSize) sample = sample shl 1
            val opts = BitmapFactory.Options()
            opts.inSampleSize = sample
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888
            val bmp = BitmapFactory.decodeByteArray(data, 0, data.size, opts)
            return if (bmp != null) bmp else throw IllegalArgumentException("image could not be decoded")
        }

        @JvmStatic
        fun percentile(values: DoubleArray, p: Double): Double {
            if (values.isEmpty()) return 0.0
            val sorted = values.clone()
            Arrays.sort(sorted)
            // Uses the nearest-rank method. With 10 samples, p50 gives ceil(5) = 5, which is index
            // 4, and p95 gives ceil(9.5) = 10, which is the largest value. The clamp keeps p = 0
            // or p above 100 within the array bounds.
            val idx = Math.ceil(p / 100.0 * sorted.size).toInt()
            return sorted[maxOf(0, minOf(sorted.size - 1, idx - 1))]
        }

        @JvmStatic
        fun round1(v: Double): Double = Math.round(10.0 * v) / 10.0

        @JvmStatic
        fun alpnProtocolNames(protocols: List<Protocol>): ArrayList<String> {
            // HTTP_1_0 is dropped, and each remaining protocol becomes its OkHttp string, such as
            // "h2" or "http/1.1".
            val filtered = protocols.filter { it != Protocol.HTTP_1_0 }
            return filtered.mapTo(ArrayList(filtered.size)) { it.toString() }
        }

        @JvmStatic
        @Throws(EOFException::class)
        fun concatLengthPrefixed(protocols: List<Protocol>): ByteArray {
            val result = Buffer()
            for (protocol in alpnProtocolNames(protocols)) {
                // Each name is preceded by a single length byte. For example, [HTTP_2, HTTP_1_1]
                // encodes to 0x02 "h2" 0x08 "http/1.1", which is 12 bytes in total.
                result.writeByte(protocol.length)
                result.writeUtf8(protocol)
            }
            return result.readByteArray(result.size)
        }
    }

    @Throws(IOException::class)
    override fun create(): ServerSocket {
        // Returns an unbound socket; binding is left to the caller.
        return ServerSocket()
    }

    override fun toString(): String =
        when (classId.toInt()) {
            // When classId is 18, this returns the literal string "null" instead of the default
            // Object form.
            18 -> "null"
            else -> super.toString()
        }
}
