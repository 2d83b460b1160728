/*
 * Top-level helpers for the gateway's screens, probes and trust handling. Small view helpers fill
 * and style a card's icon, title, body, chip and action row. Formatters and classifiers turn
 * numbers and error messages into display strings or small integer codes. apply() merges a frame
 * of signed trust updates into gateway.conf text, and present() projects a GatewayInput and
 * PairingProgress into one UiState through state(), link(), host(), accelerator(), latency(),
 * memory() and protections(), so the integer codes those helpers return must keep matching the
 * codes present() and toneColors() switch on. The numeric helpers (combins/getRSSvalue,
 * normalize/combineEmbeddings, sampleGrid) stand alone, and the only shared mutable state is the
 * volatile latest field.
 */
@file:JvmName("ResultKt")

package dev.ivo.aigateway

import android.app.UiModeManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.ai.edge.litert.Accelerator
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.color.MaterialColors
import com.google.zxing.NotFoundException
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.PerspectiveTransform
import dev.ivo.aigateway.GatewayLog
import dev.ivo.aigateway.R
import dev.ivo.aigateway.config.GatewayConfig
import dev.ivo.aigateway.probe.`BenchBackends$Compiled`
import dev.ivo.aigateway.probe.InterpreterBackend
import dev.ivo.aigateway.trust.CanonicalJson
import dev.ivo.aigateway.trust.Ed25519
import dev.ivo.aigateway.trust.TrustUpdate
import dev.ivo.aigateway.ui.GatewayInput
import dev.ivo.aigateway.ui.PairingProgress
import dev.ivo.aigateway.ui.UiState
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.time.Instant
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import okhttp3.ResponseBody
import okio.BufferedSource
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Volatile
@JvmField
var latest: JSONObject? = null

/** The split name of an installed split apk: "" for the base, "config.xx" for config splits. */
fun splitName(file: File): String {
    // Precondition: any file whose name does not end in ".apk" throws IllegalArgumentException
    // before any renaming.
    require(file.name.endsWith(".apk")) { "Non-apk found in splits directory." }
    // Strips the extension and an optional numeric suffix, e.g. "base-master_2.apk" becomes
    // "base-master" and "feature-xx.apk" becomes "feature-xx".
    val name = file.name.replaceFirst(Regex("(_\\d+)?\\.apk"), "")
    if (name == "base-master" || name == "base-main") return ""
    // Every "base-" is replaced, so "base-xx" becomes "config.xx".
    if (name.startsWith("base-")) return name.replace("base-", "config.")
    // A feature split gains ".config.", and its master or main variant collapses to the bare
    // feature name: "feature-xx" becomes "feature.config.xx", "feature-master" becomes "feature".
    return name.replace("-", ".config.").replace(".config.master", "").replace(".config.main", "")
}

/** A capability code for a backend name: 1 GPU, 2 NPU/NNAPI/DSP/TPU, 3 CPU, 4 not recognised. */
fun accelerator(backend: String?): Int {
    // A null backend becomes the empty string and so lands on code 4.
    val b = backend?.lowercase(Locale.ROOT).orEmpty()
    return when {
        b.isEmpty() -> 4
        // The checks run in order, so a name containing both "gpu" and "cpu" yields 1, not 3.
        b.contains("gpu") -> 1
        b.contains("npu") || b.contains("nnapi") || b.contains("dsp") || b.contains("tpu") -> 2
        b.contains("cpu") || b.contains("xnnpack") || b.contains("interpreter") -> 3
        else -> 4
    }
}

/** Shows the card's action button [id], inflating it from [layout] on first use. */
fun action(view: View, id: Int, layout: Int, text: String, icon: Int, listener: View.OnClickListener): MaterialButton {
    // The card must contain a card_actions row; otherwise the !! throws NullPointerException.
    val row = view.findViewById<LinearLayout>(R.id.card_actions)!!
    // Looking the button up by id first means repeated calls restyle one button instead of adding
    // duplicates.
    var button: MaterialButton? = row.findViewById(id)
    if (button == null) {
        // Inflating with the row as parent but attachToRoot false takes the row's layout params;
        // the button is then added explicitly after its id is set.
        button = LayoutInflater.from(view.context).inflate(layout, row, false) as MaterialButton
        button.id = id
        row.addView(button)
    }
    button.text = text
    // Icon 0 leaves whatever icon the button already has; it does not clear it.
    if (icon != 0) {
        button.setIconResource(icon)
    }
    // Each call replaces the previous listener.
    button.setOnClickListener(listener)
    button.visibility = View.VISIBLE
    // The row is shown again because hideAction() hides it once no action is visible.
    row.visibility = View.VISIBLE
    return button
}

/** Applies a frame of signed trust updates to the gateway.conf text. Updates are taken in serial order,
 *  each one leaves a message, and the returned config text is null when the trusted set did not change. */
@Throws(WriterException::class)
fun apply(
    existing: String, bundle: String, received: Long,
    configPath: String,
): GatewayLog {
    val force = android.os.Build.MODEL
    val messages = ArrayList<String>()
    // A blank or whitespace-only config starts from an empty object; text that is not JSON becomes
    // a WriterException carrying the parser's message.
    val root = try {
        if (existing.trim().isEmpty()) JSONObject() else JSONObject(existing)
    } catch (e: JSONException) {
        throw WriterException("gateway.conf is not valid JSON: ${e.message}")
    }
    val keys = ArrayList<TrustUpdate.Key>()
    // With no trustedPublishers array the key list stays empty; entries that are not objects are
    // skipped, keyIds are lowercased, and missing fields read as "".
    root.optJSONArray("trustedPublishers")?.let { array ->
        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            keys.add(TrustUpdate.Key(
                entry.optString("keyId", "").lowercase(),
                entry.optString("publicKey", ""),
                entry.optString("name", ""),
            ))
        }
    }
    // Without a _trust object the starting serial and threshold are both 0.
    val log = root.optJSONObject("_trust")
    val state = TrustUpdate.State(
        keys,
        log?.optLong("serial", 0L) ?: 0L,
        log?.optInt("threshold", 0) ?: 0,
    )

    val updates = ArrayList<TrustUpdate>()
    try {
        val frame = Ed25519.parseObject(bundle)
        // Any CanonicalJson.JsonException from parsing the frame or from a missing updates list
        // goes to the catch below and ends the call with no config text.
        val list = frame["updates"] as? List<*> ?: throw CanonicalJson.JsonException("no \"updates\" list")
        for ((index, item) in list.withIndex()) {
            try {
                // Each item is converted on its own; a refused item is dropped with a message
                // carrying its zero-based position in the frame, and the remaining items are still
                // read.
                @Suppress("UNCHECKED_CAST")
                updates.add(TrustUpdate.of(
                    item as? Map<String, Any?>
                        ?: throw TrustUpdate.RefusedException("invalid", "not an object")))
            } catch (e: TrustUpdate.RefusedException) {
                messages.add("trust update #$index refused: ${e.message}")
            }
        }
    } catch (e: CanonicalJson.JsonException) {
        messages.add("bad trust frame: ${e.message}")
        // A bad frame returns at once with a null config text, so none of its updates can apply.
        return GatewayLog(null, messages, 28.toByte(), false)
    }

    var current = state
    // Sorting by serial applies updates in ascending order whatever order the frame listed them
    // in.
    val ordered = updates.sortedBy { it.serial }
    val outcomes = ArrayList<TrustUpdate.Outcome>()
    for (update in ordered) {
        // Only serials above the current one are tried. Example: current 5 and updates 4, 5, 6, 6
        // — 4 and 5 are skipped, the first 6 applies, and the second 6 is then skipped; if the
        // first 6 is refused, the second is tried against serial 5.
        if (update.serial <= current.serial) continue
        try {
            // A refused update leaves current unchanged, so the later updates are checked against
            // the last accepted state.
            val (next, recorded) = update.apply(current, received)
            current = next
            outcomes.add(TrustUpdate.Outcome(update.serial, recorded, null))
        } catch (e: TrustUpdate.RefusedException) {
            outcomes.add(TrustUpdate.Outcome(update.serial, null, e))
        }
    }
    // Messages for items refused while reading the frame come first, then one message per
    // attempted update in serial order.
    for (outcome in outcomes) {
        val rejection = outcome.error
        val recorded = outcome.change
        val serial = outcome.serial
        if (rejection != null) {
            messages.add("trust update $serial refused (${rejection.code}): ${rejection.message}")
        } else {
            // current is the final state after all updates, so every success message names the
            // trusted keys left at the end, not the set right after that update.
            messages.add("publisher trust updated to serial $serial: " +
                "signed by ${recorded!!.signers.joinToString(",")}, " +
                "added ${recorded.added.takeIf { it.isNotEmpty() }?.joinToString(",") ?: "none"}, " +
                "removed ${recorded.removed.takeIf { it.isNotEmpty() }?.joinToString(",") ?: "none"}; " +
                "trusted now ${current.keys.map { it.keyId }.joinToString(",")}")
        }
    }

    // Since an applied update always raises the serial, an unchanged serial means nothing applied,
    // and the caller gets a null config text together with the messages.
    if (current.serial == state.serial) {
        return GatewayLog(null, messages, 28.toByte(), false)
    }

    try {
        // trustedPublishers is rebuilt from the final keys and replaces the old array, while other
        // top-level fields of the config are kept; a key's name is written only when it is
        // non-empty.
        root.put("trustedPublishers", JSONArray().also { array ->
            for (key in current.keys) array.put(JSONObject()
                .put("keyId", key.keyId).put("publicKey", key.publicKey).also {
                    if (key.name.isNotEmpty()) it.put("name", key.name)
                })
        })
        // _trust is replaced wholesale. updatedAt is the ISO-8601 UTC instant of the received
        // milliseconds, and threshold is written only above 1, so a threshold of 0 or 1 reads back
        // as 0 next time.
        root.put("_trust", JSONObject()
            .put("serial", current.serial)
            .put("updatedAt", Instant.ofEpochMilli(received).toString())
            .also { if (current.threshold > 1) it.put("threshold", current.threshold) })
        // The new config text must still parse as a gateway config before it is handed back.
        val text = root.toString(2)
        // The parse result is discarded; only whether it throws matters, and anything it throws
        // reaches the caller with no config text returned.
        GatewayConfig.parse(text, configPath, null)
        return GatewayLog(text, messages, 28.toByte(), false)
    } catch (e: JSONException) {
        // A JSONException while building the new arrays is rethrown unchecked.
        throw IllegalStateException(e)
    }
}

/**
 * Both views are required; a card without card_icon or card_title fails with NullPointerException.
 */
fun card(view: View, icon: Int, title: String) {
    view.findViewById<ImageView>(R.id.card_icon)!!.setImageResource(icon)
    view.findViewById<TextView>(R.id.card_title)!!.text = title
}

/** Sets the card's body text; an empty body hides it. */
fun cardBody(view: View, text: CharSequence?) {
    // A null or empty text hides the body with GONE, so it takes no space in the card.
    val body = view.findViewById<TextView>(R.id.card_body)!!
    body.text = text
    body.visibility = if (!text.isNullOrEmpty()) View.VISIBLE else View.GONE
}

/**
 * Fails with NullPointerException when the card has no card_chip.
 */
fun cardChip(view: View): Chip = view.findViewById<Chip>(R.id.card_chip)!!

fun checkRadix(radix: Int) {
    // Accepts only radixes 2 through 36, the range Character.digit supports.
    if (radix !in 2..36) {
        throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
    }
}

/** Styles [chip] as a non-interactive status chip in the colours of [tone], with an optional icon. */
fun chip(chip: Chip, text: String, tone: Int, icon: Int) {
    // toneColors() returns the background colour at index 0 and the foreground at index 1.
    val colors = toneColors(chip, tone)
    chip.text = text
    chip.setChipBackgroundColor(ColorStateList.valueOf(colors[0]))
    chip.setTextColor(colors[1])
    // A zero stroke width removes the chip outline.
    chip.setChipStrokeWidth(0.0f)
    // Not clickable and not focusable, so the chip reads as a status label and is skipped by key
    // and D-pad navigation.
    chip.isClickable = false
    chip.isFocusable = false
    if (icon != 0) {
        chip.setChipIconResource(icon)
        // The icon takes the text colour so both stay readable on the tone's background.
        chip.setChipIconTint(ColorStateList.valueOf(colors[1]))
        chip.setChipIconVisible(true)
    } else {
        chip.setChipIconVisible(false)
    }
    chip.visibility = View.VISIBLE
}

/**
 * A null receiver does nothing; with no pending cause, an exception from close() propagates, and
 * with one it is attached as suppressed so the original exception stays primary.
 */
fun Closeable?.closeFinally(cause: Throwable?): Unit = when {
    this == null -> {}
    cause == null -> close()
    else -> try { close() } catch (closeException: Throwable) { cause.addSuppressed(closeException) }
}

/** Mean-pools several views' embeddings. With [normalizeInput] each view is L2-normalized first and the
 *  sum is normalized again; otherwise the plain average is returned. */
fun combineEmbeddings(outputs: ArrayList<FloatArray>, normalizeInput: Boolean): FloatArray {
    // The first view sets the dimension; an empty list throws IndexOutOfBoundsException here.
    val dim = outputs[0].size
    val acc = FloatArray(dim)
    for (v in outputs) {
        // Every view must have exactly the first view's length.
        if (v.size != dim) {
            throw IllegalArgumentException("views differ in length")
        }
        val x = if (normalizeInput) normalize(v) else v
        for (i in 0 until dim) acc[i] += x[i]
    }
    // The normalized sum already points along the mean direction, so no division is needed.
    // Example: views [3, 4] and [0, 2] normalize to [0.6, 0.8] and [0, 1], sum to [0.6, 1.8], and
    // normalize to about [0.316, 0.949].
    if (normalizeInput) return normalize(acc)
    // Plain mean, e.g. [3, 4] and [1, 2] give [2, 3].
    for (i in 0 until dim) acc[i] /= outputs.size.toFloat()
    return acc
}

/** The binomial coefficient n over r, dividing as it goes to keep the product small. */
fun combins(n: Int, r: Int): Int {
    val minDenominator: Int
    val maxDenominator: Int
    // The larger of r and n−r is cancelled directly, so only the factors above it are multiplied
    // and the smaller one's factorial is divided out.
    if (n - r > r) {
        minDenominator = r
        maxDenominator = n - r
    } else {
        minDenominator = n - r
        maxDenominator = r
    }
    var numerator = 1
    var k = 1
    var j = n
    // Multiplying downward from n and dividing by 1, 2, … in step keeps each quotient exact.
    // Example n=5, r=2: 5/1=5, then 5·4/2=10, the loop stops at j=3, and 10 is returned.
    while (j > maxDenominator) {
        numerator *= j
        if (k <= minDenominator) { numerator /= k; k += 1 }
        j -= 1
    }
    // Finishes any divisions still owed after the multiplying loop ends.
    while (k <= minDenominator) { numerator /= k; k += 1 }
    return numerator
}

/** Records the usable runtimes in [info]: CPU always, GPU and NPU when their benchmark ran without error. */
fun compute(info: JSONObject, results: JSONArray?) {
    // CPU is always listed first, whatever the benchmark results say.
    val devices = JSONArray().put(JSONObject().put("name", "CPU (XNNPACK)").put("type", "cpu"))
    if (results != null) {
        for (i in 0 until results.length()) {
            // Each element must be a JSON object, or getJSONObject throws JSONException.
            val result = results.getJSONObject(i)
            // A result with any "error" key is skipped. Backend names must match exactly, and each
            // error-free match adds an entry, so two successful GPU results list GPU twice.
            if (!result.has("error")) {
                if ("litert-gpu" == result.optString("backend")) {
                    devices.put(JSONObject().put("name", "GPU (LiteRT)").put("type", "gpu"))
                }
                if ("litert-npu" == result.optString("backend")) {
                    devices.put(JSONObject().put("name", "NPU (LiteRT)").put("type", "npu"))
                }
            }
        }
    }
    // The tflite entry is written with fixed values and always reports usable; only its devices
    // list depends on the results.
    info.put("tflite",
        JSONObject().put("usable", true).put("present", true).put("version", "2.3.2")
            .put("via", "litert CompiledModel + Interpreter").put("devices", devices))
    // nnapi is always reported present but not usable.
    info.put("nnapi",
        JSONObject().put("usable", false).put("present", true)
            .put("notes", "the litert2 build has no NNAPI delegate"))
}

fun copyOfRangeToIndexCheck(fromIndex: Int, toIndex: Int) {
    // Throws only when fromIndex is above toIndex; equal indices, an empty range, pass.
    if (fromIndex > toIndex) {
        throw IndexOutOfBoundsException("toIndex ($fromIndex) is greater than size ($toIndex).")
    }
}

/** Headline count for the stat tiles: exact under 1,000, then thousands with one decimal under 10k,
 *  whole thousands under 1M, then millions with one decimal. */
fun count(value: Long): String {
    // Negative values clamp to 0.
    val v = maxOf(0L, value)
    return when {
        v < 1_000L -> v.toString()
        // Examples: 999 gives "999", 1234 gives "1.2k", and 9999 rounds to "10.0k" because %.1f
        // rounds 9.999.
        v < 10_000L -> String.format(Locale.ROOT, "%.1fk", v / 1_000.0)
        // Integer division truncates, so 45678 gives "45k"; 2500000 falls through to "2.5M".
        v < 1_000_000L -> "${v / 1_000L}k"
        else -> String.format(Locale.ROOT, "%.1fM", v / 1_000_000.0)
    }
}

fun dateCharacterOffset(value: String, startIndex: Int, endIndex: Int, header: Boolean): Int {
    // Scans from startIndex and returns the index of the first character that ends the run, or
    // endIndex if none does.
    var i = startIndex
    while (i < endIndex) {
        val c = value[i]
        // Control characters (below space except tab, or DEL and above) count as delimiters along
        // with digits, ASCII letters and ':'.
        val controlCharacter = (c < ' ' && c != '\t') || c >= '\u007f'
        val delimiter = when {
            controlCharacter -> true
            c in '0'..'9' -> true
            c in 'a'..'z' -> true
            c in 'A'..'Z' -> true
            c == ':' -> true
            else -> false
        }
        // With header true the scan stops at the first non-delimiter, with header false at the
        // first delimiter. Example: "12:30 x" from 0 with header true stops at index 5, the space.
        if (delimiter == !header) break
        i++
    }
    return i
}

/** Human duration ("8\u00A0min", "3\u00A0h 12\u00A0min", "2\u00A0d 4\u00A0h"); the unit follows the magnitude. */
fun duration(seconds: Long): String {
    // Negative input clamps to 0; below a minute the value is given in whole seconds.
    val s = maxOf(0L, seconds)
    if (s < 60) return "$s\u00A0s"
    // Remaining seconds are dropped once a minute is reached, so 119 gives "1 min".
    val minutes = s / 60
    if (minutes < 60) return "$minutes\u00A0min"
    val hours = minutes / 60
    if (hours < 24) {
        val rest = minutes % 60
        // Example: 11520 s is 192 min, giving "3 h 12 min"; a whole hour leaves the minutes out.
        return "$hours\u00A0h" + if (rest == 0L) "" else " $rest\u00A0min"
    }
    val days = hours / 24
    val rest = hours % 24
    // Example: 187200 s is 52 h, giving "2 d 4 h".
    return "$days\u00A0d" + if (rest == 0L) "" else " $rest\u00A0h"
}

fun equals(char: Char, char2: Char, ignoreCase: Boolean): Boolean {
    // Identical characters match whether or not case is ignored.
    if (char == char2) return true
    if (!ignoreCase) return false
    val upper = char.uppercaseChar()
    val upper2 = char2.uppercaseChar()
    // Comparing the lowercase forms of the uppercase forms also matches letters whose uppercase
    // forms differ but whose lowercase forms agree.
    return upper == upper2 || upper.lowercaseChar() == upper2.lowercaseChar()
}

fun focusable(view: View) {
    // Focus feedback is only given on a TV
    if (!isTv(view.context)) return
    // focus_scale_percent is read as a percentage, e.g. 105 scales a focused view to 1.05.
    val scale = view.resources.getInteger(R.integer.focus_scale_percent) / 100f
    val stroke = view.resources.getDimensionPixelSize(R.dimen.card_stroke)
    // Losing focus animates back to scale 1 and drops the stroke; views that are not
    // MaterialCardView only scale.
    view.setOnFocusChangeListener { v, hasFocus ->
        val target = if (hasFocus) scale else 1f
        v.animate().scaleX(target).scaleY(target).start()
        (v as? MaterialCardView)?.strokeWidth = if (hasFocus) stroke else 0
    }
}

/** The RSS value of a character from its element [widths]. */
fun getRSSvalue(maxWidth: Int, widths: IntArray, invert: Boolean): Int {
    // total starts as the full width of the character and shrinks as each element is fixed.
    var total = 0
    for (width in widths) total += width

    val patSize = widths.size
    var value = 0
    var allWhitePrevious = 0
    // Each element except the last adds the number of patterns that agree so far but take a
    // narrower width t here; the last element is fixed by the remaining width. Example with
    // maxWidth 8: [1, 2] gives 0 and [2, 1] gives 1.
    for (bar in 0 until patSize - 1) {
        val allBlackCurrent = 1 shl bar
        // An element's bit is set here and cleared after its first counted narrower width, so it
        // stays set only while that element has width 1.
        allWhitePrevious = allWhitePrevious or allBlackCurrent
        var t = 1
        while (t < widths[bar]) {
            val subSymbolWidth = total - t
            val subRemaining = patSize - bar - 2
            // combins(subSymbolWidth − 1, subRemaining) counts the ways to split the remaining
            // width into positive parts, one per remaining element.
            var x = combins(subSymbolWidth - 1, subRemaining)
            // With invert, this correction applies only when no earlier element has width 1 and
            // the current element has already counted one narrower width.
            if (invert && allWhitePrevious == 0) {
                val invRemaining = patSize - bar - 1
                if ((subSymbolWidth - invRemaining) >= invRemaining) {
                    x -= combins(subSymbolWidth - (patSize - bar), subRemaining)
                }
            }
            // With more than one element still to place, z counts splits in which an element would
            // exceed maxWidth, and those are removed once for each element that could be the
            // oversized one.
            if (patSize - bar - 1 > 1) {
                var z = 0
                var k = subSymbolWidth - subRemaining
                while (k > maxWidth) {
                    z += combins(subSymbolWidth - k - 1, patSize - bar - 3)
                    k -= 1
                }
                x -= z * (patSize - 1 - bar)
            } else if (subSymbolWidth > maxWidth) {
                x--
            }
            value += x
            t += 1
            allWhitePrevious = allWhitePrevious and allBlackCurrent.inv()
        }
        // After the loop t equals this element's width, so total becomes the width left for the
        // following elements.
        total -= t
    }
    return value
}

fun hideAction(view: View, actionId: Int) {
    val row = view.findViewById<LinearLayout>(R.id.card_actions)!!
    // A missing action id is ignored.
    row.findViewById<View>(actionId)?.visibility = View.GONE
    var any = false
    // The row hides itself once none of its children is visible.
    repeat(row.childCount) { i -> if (row.getChildAt(i).visibility == View.VISIBLE) any = true }
    row.visibility = if (any) View.VISIBLE else View.GONE
}

/** "host" or "host:port" of [url] (port 443 left out); the input itself when it has no host. */
fun host(url: String?): String {
    // Null or empty input gives "".
    if (url.isNullOrEmpty()) return ""
    return runCatching {
        val u = URI(url.trim())
        if (u.host == null) url else u.host + if (u.port > 0 && u.port != 443) ":${u.port}" else ""
    }.getOrDefault(url)
}

fun isPrivateAddress(url: String?): Boolean {
    // Only literal addresses are checked: strings containing ':' or made only of digits and dots.
    // Any other name returns false without a name lookup.
    if (url.isNullOrEmpty() || (url.indexOf(':') < 0 && !url.matches(Regex("[0-9.]+")))) return false
    return runCatching {
        val a = InetAddress.getByName(url)
        // Besides site-local, link-local and loopback, IPv6 unique local addresses in fc00::/7
        // count as private; e.g. fd12:: has first byte 0xFD, and 0xFD & 0xFE is 0xFC.
        a.isSiteLocalAddress || a.isLinkLocalAddress || a.isLoopbackAddress ||
            (a is Inet6Address && (a.address[0].toInt() and 0xFE) == 0xFC)
    }.getOrDefault(false)
}

/**
 * A missing UiModeManager service counts as not a TV.
 */
fun isTv(context: Context): Boolean =
    (context.getSystemService(UiModeManager::class.java)?.currentModeType ==
        Configuration.UI_MODE_TYPE_TELEVISION)

/**
 * Character.isSpaceChar adds Unicode space separators such as the no-break space, which
 * Character.isWhitespace excludes.
 */
fun isWhitespace(ch: Char) = Character.isWhitespace(ch) || Character.isSpaceChar(ch)

/** Human latency: one decimal under 100 ms, whole milliseconds up to a second, then seconds. */
fun latency(ms: Double): String? {
    // NaN and negative latencies give null, so the caller can show no value.
    if (ms.isNaN() || ms < 0) return null
    return when {
        // The no-break space keeps number and unit together. Examples: 12.34 gives "12.3 ms",
        // 456.7 gives "457 ms", 1234 gives "1.23 s"; 99.96 still takes the first branch and prints
        // "100.0 ms".
        ms < 100 -> "%.1f\u00A0ms".format(Locale.ROOT, ms)
        ms < 1000 -> "%.0f\u00A0ms".format(Locale.ROOT, ms)
        else -> "%.2f\u00A0s".format(Locale.ROOT, ms / 1000.0)
    }
}

/** Classifies a link error message: 1 none, 2 no network, 3 token rejected, 4 hub refused, 5 unreachable,
 *  6 timeout, 7 certificate/TLS, 8 replaced, 9 bad message, 10 other. */
fun link(error: String?): Int {
    // Null, empty and whitespace-only messages all mean no error.
    if (error == null || error.trim().isEmpty()) return 1
    val e = error.lowercase(Locale.ROOT)
    return when {
        // Branch order decides overlaps: a message with both "hub refused" and "http 401" is
        // classed 3, not 4.
        e.contains("rejected the node token") || e.contains("http 401") || e.contains("http 403") ||
            e.contains("4401") -> 3
        e.contains("4409") || e.contains("replaced") -> 8
        e.contains("no network") -> 2
        e.contains("certificate") || e.contains("ssl") || e.contains("tls") || e.contains("pinned") -> 7
        // Timeouts are checked before unreachability, so "failed to connect: timed out" gives 6.
        e.contains("timeout") || e.contains("timed out") || e.contains("no welcome") -> 6
        // "refused" counts as unreachable unless it is part of "hub refused": "connection refused"
        // gives 5, "hub refused the node" gives 4.
        e.contains("unable to resolve") || e.contains("unknownhost") || e.contains("no address") ||
            (e.contains("refused") && !e.contains("hub refused")) || e.contains("unreachable") ||
            e.contains("cannot connect") || e.contains("failed to connect") ||
            e.contains("connection reset") || e.contains("eof") -> 5
        e.contains("hub refused") -> 4
        e.contains("bad message") -> 9
        else -> 10
    }
}

/** The benchmark backends in order: compiled GPU, NPU and CPU, then the interpreter. */
fun list(context: Context, threads: Int): ArrayList<Any> = ArrayList<Any>().also {
        // The list is typed Any because it mixes compiled-model backends with the interpreter
        // backend.
        it.add(`BenchBackends$Compiled`(context, Accelerator.GPU))
        it.add(`BenchBackends$Compiled`(context, Accelerator.NPU))
        it.add(`BenchBackends$Compiled`(context, Accelerator.CPU))
        it.add(InterpreterBackend(threads))
    }

/** RAM as "512\u00A0MB", "6\u00A0GB" or "3.5\u00A0GB"; within 0.05 GB of a whole number it reads as whole. */
fun memory(megabytesRaw: Long): String {
    // Zero or negative sizes give "".
    if (megabytesRaw <= 0) return ""
    if (megabytesRaw < 1024) return "$megabytesRaw\u00A0MB"
    val g = megabytesRaw / 1024.0
    // Within 0.05 GB of a whole number the value is shown whole: 6144 MB gives "6 GB", 6100 MB
    // (about 5.96) also "6 GB", and 3584 MB gives "3.5 GB".
    return if (Math.abs(g - Math.round(g)) < 0.05) "${Math.round(g)}\u00A0GB"
           else "%.1f\u00A0GB".format(Locale.ROOT, g)
}

/** L2-normalizes [array] into a new array; the epsilon keeps a zero vector finite. */
fun normalize(array: FloatArray): FloatArray {
    var magnitude = 0.0
    // Squares are summed in double to limit rounding on long vectors.
    for (v in array) magnitude += (v * v).toDouble()
    // For a zero vector the epsilon keeps the inverse finite, so the output is all zeros; [3, 4]
    // gives [0.6, 0.8].
    val inverse = 1.0 / (Math.sqrt(magnitude) + 1e-9)
    val output = FloatArray(array.size)
    for (i in array.indices) output[i] = (array[i] * inverse).toFloat()
    return output
}

/** Classifies a pairing error message: 1 none, 2 unknown or used code, 3 rate limited, 4 cannot reach,
 *  5 denied, 6 expired, 7 paired elsewhere, 8 bad hub address, 9 bad code, 10 cancelled, 11 declined,
 *  12 other. */
fun pairing(error: String?): Int {
    if (error == null || error.trim().isEmpty()) return 1
    val e = error.lowercase(Locale.ROOT)
    return when {
        // Order decides overlaps: "cancelled" wins over everything, and "code is unknown or used
        // or expired" is classed 2 before the plain "expired" check gives 6.
        e.contains("cancelled") -> 10
        e.contains("declined") -> 11
        e.contains("denied") -> 5
        e.contains("code is unknown") || e.contains("used or expired") -> 2
        e.contains("expired") -> 6
        e.contains("too many attempts") || e.contains("http 429") -> 3
        e.contains("is paired with") || e.contains("pinned the hub") || e.contains("points the node at") -> 7
        e.contains("cannot reach") -> 4
        // A hub-address problem needs both the "hub:" prefix and a mention of url or https.
        e.contains("hub:") && (e.contains("url") || e.contains("https")) -> 8
        e.contains("code:") || e.contains("pairing code is not json") || e.contains("keyid") -> 9
        else -> 12
    }
}

/** The publisher list in [body], one entry per keyId. Fails when any recovered key is left over. */
fun parse(body: String): JSONArray {
    val actual = try {
        // Bad JSON or a missing publishers array becomes IllegalArgumentException.
        JSONObject(body).getJSONArray("publishers")
    } catch (e: JSONException) {
        throw IllegalArgumentException("not a publisher list: " + e.message)
    }
    val result = MatcherMatchResult.select(actual, Collections.EMPTY_LIST)
    // Both parts of the result are cast to JSONArray and throw ClassCastException if they are
    // anything else.
    val groups = result.groups as JSONArray
    // Entries are returned only when the matcher array is empty; otherwise the call ends with
    // IllegalStateException below.
    if ((result.matcher as JSONArray).length() == 0) {
        val entries = JSONArray()
        val taken = HashSet<String>()
        for (i in 0 until groups.length()) {
            val entry = groups.optJSONObject(i) ?: continue
            // The first entry per keyId wins; entries with no keyId all read as "" and so only the
            // first of them is kept.
            if (!taken.add(entry.optString("keyId"))) continue
            entries.put(entry)
        }
        return entries
    }
    throw IllegalStateException("recovered keys are never accepted without confirmation")
}

fun plus(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext = element.plus(context)

/** Projects the gateway's raw input into the screen state. */
fun present(input: GatewayInput, progress: PairingProgress): UiState {
    // Pairing overview: the device flow's open questions first, then unconfigured, then pending or settled.
    val phase = progress.phase
    // The device flow's phases 3, 4 and 7 take priority over configuration: pairing code 2 even
    // for an unconfigured gateway.
    val pairing = if (progress.deviceFlow && (phase == 3 || phase == 4 || phase == 7)) {
        2
    } else if (!input.configured) {
        1
    } else {
        val hubLink = input.link
        val connected = hubLink != null && hubLink.state == "CONNECTED"
        // && binds tighter than ||. The !! in the second clause is reached only when connected is
        // true, which implies hubLink is non-null. Example: phase 6 with no link gives 3; phase 5
        // with a connected, not-pending link gives 4.
        if (connected && hubLink!!.pending || phase == 6 && (!connected || hubLink!!.pending)) 3 else 4
    }

    // The serving tile: the service's own error first, then whether serving is on and how the link stands.
    val servingLink = input.link
    val servingState = when {
        input.startError != null -> 9
        // Code 7 needs serving disabled and the service stopped together; either alone falls
        // through to the later checks.
        !input.servingEnabled && !input.serviceRunning -> 7
        !input.coreRunning -> 8
        input.hubRole -> 10
        servingLink == null -> 11
        else -> when (state(servingLink)) {
            1 -> 1
            2 -> 2
            3 -> 3
            // A backing-off link whose last error is a rejected token gets its own code 6 instead
            // of 4.
            4 -> if (link(servingLink.lastError) == 3) 6 else 4
            5 -> 5
            else -> 8
        }
    }

    val connection = input.link?.let { l ->
        UiState.Connection().also {
            it.hubName = l.hubName
            it.hubHost = host(l.url)
            it.nodeName = l.nodeName
            it.state = state(l)
            // Backoff is kept only while backing off, and uptime only while connected; uptime uses
            // integer minutes, so 119 s reads as 1.
            it.backoffSeconds = if (it.state == 4) l.backoffSeconds else 0L
            it.connectedMinutes = if (it.state == 1) l.connectedSeconds / 60L else 0L
            // No stale error under a live link: problem is only meaningful for the other states.
            val live = it.state == 1 || it.state == 2
            it.problem = link(if (live) null else l.lastError)
            it.served = l.served
            it.failed = l.failed
            it.inFlight = l.inFlight
        }
    }

    val recipes = input.recipes
    val models = ArrayList<UiState.ModelRow>()
    for (model in input.models) {
        val row = UiState.ModelRow()
        row.id = model.id
        // A null or empty name falls back to the model id.
        row.title = if (!model.name.isNullOrEmpty()) model.name else model.id
        row.version = model.version
        row.task = model.task
        // A null or unrecognised state maps to 3.
        row.state = when (model.state?.lowercase(Locale.ROOT)) {
            "loaded" -> 1
            "error" -> 4
            "loading" -> 2
            else -> 3
        }
        row.backend = model.backend
        row.accelerator = accelerator(row.backend)
        // Without a recognised serving backend, the first listed accelerator decides.
        if (row.accelerator == 4 && model.accelerators.isNotEmpty()) {
            row.accelerator = accelerator(model.accelerators[0])
        }
        row.p50 = latency(model.p50)
        row.p90 = latency(model.p90)
        row.samples = model.samples
        // Requests and runs are alternative counters; the larger one is shown.
        row.jobs = maxOf(model.requests, model.runs)
        row.failures = model.failures
        row.loads = model.loads
        row.queue = model.queue
        row.error = model.error
        val sha256 = model.sha256
        row.sha256 = sha256
        // Colons and spaces are stripped and the value lowercased; more than 20 characters
        // shortens to the first 8 and last 8 around an ellipsis, e.g. a 64-character digest
        // becomes 17 characters. Null or empty gives "".
        row.sha256Short = sha256?.takeIf { it.isNotEmpty() }
            ?.replace(":", "")?.replace(" ", "")?.lowercase(Locale.ROOT)
            ?.let { if (it.length > 20) "${it.substring(0, 8)}\u2026${it.substring(it.length - 8)}" else it }
            .orEmpty()
        row.signed = model.signed
        // The signature's key id is preferred, the model's public key id being the fallback.
        row.signedBy = model.signatureKeyId ?: model.publicKeyId
        row.input = model.input
        row.output = model.output
        row.memoryMB = model.memoryMB
        // The lists are copied so the row does not share them with the input.
        row.skipped = ArrayList(model.skipped)
        row.tweaks = ArrayList(model.tweaks)
        row.tweakSource = model.tweakSource
        row.knownIssues = ArrayList()
        row.recipeTitles = ArrayList()
        // Every recipe naming this model adds its title and known issues, so an issue listed by
        // two recipes appears twice.
        for (recipe in recipes) {
            if (recipe.modelIds.contains(model.id)) {
                row.recipeTitles.add(recipe.title)
                row.knownIssues.addAll(recipe.knownIssues)
            }
        }
        models.add(row)
    }

    val recipeRows = ArrayList<UiState.RecipeRow>()
    for (recipe in recipes) {
        val row = UiState.RecipeRow()
        row.id = recipe.id
        row.title = recipe.title
        row.author = recipe.author
        row.version = recipe.version
        val activity = recipe.activity
        // In-flight work wins over any recorded outcome: a queued job gives 5, any other activity
        // 4.
        row.chip = when {
            // A job in flight first, else the last recorded outcome.
            activity != null -> if (activity.startsWith("queued")) 5 else 4
            else -> when (recipe.outcome) {
                null -> 6
                "applied" -> if (recipe.outcomeVersion < recipe.version) 2 else 1
                "applying" -> 8
                "skipped" -> 7
                else -> 3
            }
        }
        // Apply stays possible for outdated, failed, skipped or never-run recipes. Example:
        // outcome "applied" with outcomeVersion below version gives chip 2, so canApply is true;
        // an up-to-date chip 1 is not.
        row.canApply = row.chip != 4 && row.chip != 5 && row.chip != 1
        // The in-flight job's own progress line, else the recorded notes.
        row.detail = if (activity != null && activity.startsWith("applying: ")) {
            activity.substring("applying: ".length)
        } else {
            // Empty notes become null.
            recipe.outcomeNotes?.takeIf { it.isNotEmpty() }
        }
        row.knownIssues = ArrayList(recipe.knownIssues)
        row.prerequisites = ArrayList(recipe.prerequisites)
        recipeRows.add(row)
    }

    val peerRows = ArrayList<UiState.PeerRow>()
    for (peer in input.peers) {
        val row = UiState.PeerRow()
        row.name = peer.name
        row.url = peer.url
        row.up = peer.up
        row.discovered = peer.discovered
        peerRows.add(row)
    }

    // Only a start error (9) or the hub-role and unlinked states (10, 11) carry a detail line.
    val statusDetail = when (servingState) {
        9 -> input.startError
        10, 11 -> input.lanAddress
        else -> null
    }
    // The tone codes are the ones toneColors() understands: 1 success, 2 primary, 3 warning, 4
    // error; 5 falls to its default surface colours.
    val tone = when (servingState) {
        1, 10, 11 -> 1
        2, 4, 5 -> 3
        3, 8 -> 2
        6, 9 -> 4
        else -> 5
    }
    // Code 4 here is a plain backoff, because a token rejection was turned into 6 above.
    val backoff = if (servingState == 4) input.link?.backoffSeconds ?: 0L else 0L

    val directLink = input.link
    // The direct card is left out only when there is neither a link nor a configured direct port.
    val directCard = if (directLink == null && !input.directConfigured) null
        else UiState.DirectCard().also { d ->
            d.relayed = -1L
            d.enabled = input.directConfigured
            d.port = input.directPort
            val direct = input.direct
            if (direct != null) {
                d.serving = direct.serving
                d.endpoint = direct.endpoint
                d.error = direct.error
                d.ticketKeys = direct.ticketKeys
                d.served = direct.servedOk
                d.counted = true // 0 is a real count then, not "unknown"
            }
            // -1 when not linked
            d.relayed = if (directLink == null) -1L else directLink.served
        }
    // Both flags depend only on there being a link; the reboot hint is shown only when recipes are
    // not auto-applied.
    val updateOnReboot = directLink != null && !input.autoApplyRecipes
    val recipeScanRan = directLink != null

    val device = input.device
    val deviceCard = UiState.DeviceCard()
    // The vendor is prefixed only when the model name does not already start with it.
    var manufacturer = device.manufacturer ?: ""
    var modelName = device.model ?: ""
    // The prefix test is case-insensitive, so "google" with "Pixel 8" becomes "Google Pixel 8"
    // while "Google Pixel" is unchanged; an empty manufacturer adds nothing.
    if (!modelName.lowercase(Locale.ROOT).startsWith(manufacturer.lowercase(Locale.ROOT)) && manufacturer.isNotEmpty()) {
        manufacturer = manufacturer.substring(0, 1).uppercase(Locale.ROOT) + manufacturer.substring(1)
        modelName = "$manufacturer $modelName"
    }
    deviceCard.title = modelName
    deviceCard.soc = device.soc
    deviceCard.ram = memory(device.ramMB)
    deviceCard.os = device.os
    deviceCard.abi = device.abi
    deviceCard.runtime = device.flavor
    // A negative percentage means there is no battery.
    val hasBattery = device.batteryPct >= 0
    deviceCard.hasBattery = hasBattery
    deviceCard.batteryPct = device.batteryPct
    deviceCard.charging = device.charging
    deviceCard.television = device.television
    // The exemption is suggested only on devices with a battery that are not already ignoring
    // battery optimizations.
    deviceCard.suggestExemption = hasBattery && !device.ignoringBatteryOptimizations

    val notes = ArrayList(input.notes)

    val settings = UiState.SettingsState().also { s ->
        s.paired = input.configured && input.link != null
        s.servingEnabled = input.servingEnabled
        s.keepAwake = input.keepAwake
        s.directEnabled = input.directConfigured
        s.directPort = input.directPort
        s.autoApply = input.autoApplyRecipes
        s.keysPending = input.offeredKeysPending
        s.keysIgnored = input.offeredKeysIgnored
        // Asking the hub for keys is offered only while no publisher is trusted and no offered
        // keys are pending or ignored.
        s.canAskHubForKeys = s.paired && input.noTrustedPublisher &&
            input.offeredKeysPending + input.offeredKeysIgnored == 0
        s.canEditConfig = input.configured
        s.hasBattery = input.device.batteryPct >= 0
        s.exempt = input.device.ignoringBatteryOptimizations
        val hubLink = input.link
        s.hubName = hubLink?.hubName
        s.hubHost = hubLink?.let { host(it.url) }
        s.appVersion = input.device.appVersion
        s.runtime = input.device.flavor
        s.protections = protections(input)
    }
    // protections() is called twice, so the settings and the card each get their own copy.
    val protectionCard = protections(input)

    // The most recent jobs, at most 8.
    val timeline = ArrayList<UiState.JobRow>()
    for (line in input.jobs) {
        // input.jobs is taken in the order given, and the first 8 are kept.
        if (timeline.size >= 8) break
        val job = UiState.JobRow()
        job.model = line.model
        job.atMs = line.atMs
        job.ms = line.ms
        job.status = line.status
        // Only 2xx statuses count as success.
        job.ok = line.status in 200..299
        val path = line.path
        // Path code 1 is a local path (ipc, direct-lan, hub-lan), 2 any other named path, 3 no
        // path recorded.
        job.path = when {
            path.isNullOrEmpty() -> 3
            path == "ipc" || path == "direct-lan" || path == "hub-lan" -> 1
            else -> 2
        }
        job.detail = line.path
        timeline.add(job)
    }

    // The arguments are positional and must stay in UiState's parameter order.
    return UiState(
        pairing, servingState, tone, backoff, statusDetail, input.servingEnabled, connection, directCard,
        models, recipeRows, updateOnReboot, recipeScanRan, input.otherRecipes, deviceCard,
        notes, peerRows, progress, settings, protectionCard, timeline,
    )
}

/** A fresh copy of the input's protections card, or null when there is none. */
fun protections(input: GatewayInput): UiState.ProtectionsCard? {
    // No protections in the input means no card.
    val p = input.protections ?: return null
    return UiState.ProtectionsCard().also { card ->
        card.serving = p.serving
        card.requireCharging = p.requireCharging
        card.requireScreenOff = p.requireScreenOff
        card.allowMetered = p.allowMetered
        card.hasBattery = p.hasBattery
        card.idleMinutes = p.idleMinutes
        card.pauseAtThermal = p.pauseAtThermal
        // reasons is copied so the card does not share the input's list.
        card.reasons = ArrayList(p.reasons)
        card.resumeMinutes = p.resumeMinutes
    }
}

fun resetRange(elementData: Array<Any?>, fromIndex: Int, toIndex: Int) {
    // Clears slots from fromIndex inclusive to toIndex exclusive so the array no longer holds
    // those references.
    for (i in fromIndex until toIndex) {
        elementData[i] = null
    }
}

fun sampleGrid(
    image: BitMatrix, dimensionX: Int, dimensionY: Int,
    transform: PerspectiveTransform
): BitMatrix {
    // A non-positive grid size fails like a missed code, with NotFoundException.
    if (dimensionX <= 0 || dimensionY <= 0) {
        throw NotFoundException.getNotFoundInstance()
    }
    val bits = BitMatrix(dimensionX, dimensionY)
    // One row of sample points as x, y pairs, two floats per module.
    val max = dimensionX shl 1
    val points = FloatArray(max)
    for (y in 0 until dimensionY) {
        // Sampling at +0.5 reads the centre of each module rather than its corner.
        val iValue = y.toFloat() + 0.5f
        run {
            var x = 0
            while (x < max) {
                // x shr 1 is the module column for this pair.
                points[x] = (x shr 1).toFloat() + 0.5f
                points[x + 1] = iValue
                x += 2
            }
        }
        // The transform overwrites the points in place with image coordinates.
        transform.transformPoints(points)
        // Check the row from both ends; points just outside the image are nudged onto its edge.
        val width = image.width
        val height = image.height
        var nudged = true
        var offset = 0
        // The forward scan stops at the first point that needed no nudge, trusting the rest of the
        // row to be inside.
        while (offset < max - 1 && nudged) {
            val pointX = points[offset].toInt()
            val pointY = points[offset + 1].toInt()
            // toInt() truncates toward zero, so −0.7 already reads as 0; −1.3 reads as −1 and is
            // nudged to 0, while −2.5 reads as −2 and fails the row.
            if (pointX < -1 || pointX > width || pointY < -1 || pointY > height) {
                throw NotFoundException.getNotFoundInstance()
            }
            nudged = false
            if (pointX == -1) {
                points[offset] = 0.0f
                nudged = true
            } else if (pointX == width) {
                // A point at exactly width, e.g. width + 0.4, moves to the last column.
                points[offset] = (width - 1).toFloat()
                nudged = true
            }
            if (pointY == -1) {
                points[offset + 1] = 0.0f
                nudged = true
            } else if (pointY == height) {
                points[offset + 1] = (height - 1).toFloat()
                nudged = true
            }
            offset += 2
        }
        nudged = true
        // The backward scan does the same from the last pair, covering transforms that overshoot
        // at the right end of the row.
        offset = max - 2
        while (offset >= 0 && nudged) {
            val pointX = points[offset].toInt()
            val pointY = points[offset + 1].toInt()
            if (pointX < -1 || pointX > width || pointY < -1 || pointY > height) {
                throw NotFoundException.getNotFoundInstance()
            }
            nudged = false
            if (pointX == -1) {
                points[offset] = 0.0f
                nudged = true
            } else if (pointX == width) {
                points[offset] = (width - 1).toFloat()
                nudged = true
            }
            if (pointY == -1) {
                points[offset + 1] = 0.0f
                nudged = true
            } else if (pointY == height) {
                points[offset + 1] = (height - 1).toFloat()
                nudged = true
            }
            offset -= 2
        }
        try {
            run {
                var x = 0
                while (x < max) {
                    // A set image bit marks the module at this column and row as set.
                    if (image.get(points[x].toInt(), points[x + 1].toInt())) {
                        // Black(-ish) pixel
                        bits.set(x shr 1, y)
                    }
                    x += 2
                }
            }
        } catch (aioobe: ArrayIndexOutOfBoundsException) {
            // A twisted transform can map inner points out of bounds even when the ends are inside.
            throw NotFoundException.getNotFoundInstance()
        }
    }
    return bits
}

/** Link state code: 1 connected, 2 connected but pending, 3 connecting, 4 backing off, 5 offline, 6 other. */
fun state(link: GatewayInput.Link): Int {
    val connected = link.state == "CONNECTED"
    // Pending only counts on a connected link, so CONNECTED with pending gives 2 while CONNECTING
    // with pending gives 3.
    val pending = connected && link.pending
    return when {
        pending -> 2
        connected -> 1
        link.state == "CONNECTING" -> 3
        link.state == "BACKOFF" -> 4
        link.state == "OFFLINE" -> 5
        else -> 6
    }
}

/** [range] with the step [i], keeping the range's direction. */
fun step(range: IntRange, i: Int): IntProgression {
    // Only a positive step is accepted; the sign comes from the range instead.
    require(i > 0) { "Step must be positive, was: $i." }
    // Example: step(1..10, 3) gives 1, 4, 7, 10, and a descending range 10 downTo 1 gives 10, 7,
    // 4, 1.
    return IntProgression.fromClosedRange(range.first, range.last, if (range.step > 0) i else -i)
}

fun subarrayContentToString(subArray: Array<Any?>, offset: Int, length: Int, collection: AbstractMutableList<*>) =
    StringBuilder(2 + 3 * length).apply {
        append("[")
        for (j in 0 until length) {
            if (j > 0) append(", ")
            val element = subArray[offset + j]
            // Identity comparison prints a marker for a collection that contains itself, avoiding
            // endless recursion through its toString().
            if (element === collection) append("(this Collection)") else append(element)
        }
        append("]")
    }.toString()

/** Background and foreground colours for a status tone. */
fun toneColors(view: View, tone: Int): IntArray {
    val context = view.context
    // themed() reads a theme attribute through the view, so it follows the view's theme; role()
    // reads a fixed colour resource from the context.
    fun themed(attr: Int) = MaterialColors.getColor(view, attr)
    fun role(res: Int) = ContextCompat.getColor(context, res)
    // Index 0 is the background, index 1 the foreground; tone 5 and any unlisted value get the
    // neutral surface pair.
    return when (tone) {
        1 -> intArrayOf(role(R.color.role_success_container), role(R.color.role_on_success_container))
        2 -> intArrayOf(themed(R.attr.colorPrimaryContainer), themed(R.attr.colorOnPrimaryContainer))
        3 -> intArrayOf(role(R.color.role_warning_container), role(R.color.role_on_warning_container))
        4 -> intArrayOf(themed(R.attr.colorErrorContainer), themed(R.attr.colorOnErrorContainer))
        6 -> intArrayOf(themed(R.attr.colorSecondaryContainer), themed(R.attr.colorOnSecondaryContainer))
        else -> intArrayOf(themed(R.attr.colorSurfaceContainerHighest), themed(R.attr.colorOnSurfaceVariant))
    }
}

/**
 * The range from [from] up to but excluding [to] with a step of 1; empty when [to] is not above [from].
 */
fun until(from: Int, to: Int): IntRange {
    // to − 1 would wrap around at Int.MIN_VALUE, so that case returns the empty range. Example:
    // until(0, 3) is 0..2 and until(5, 5) is the empty 5..4.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(from, to - 1)
}

fun utf8(body: ResponseBody?, maxBytes: Long): String {
    // A null body reads as "".
    if (body == null) return ""
    // A declared length over the limit fails before any read; an unknown length, −1, passes this
    // check.
    if (body.contentLength() > maxBytes) throw IOException("answer larger than $maxBytes bytes")
    val source: BufferedSource = body.source()
    // Buffers up to one byte past the limit, so more than maxBytes in the buffer proves the body
    // is too large; a shorter body simply stops at its end.
    source.request(maxBytes + 1)
    if (source.buffer.size > maxBytes) throw IOException("answer larger than $maxBytes bytes")
    // The whole buffered body is decoded as UTF-8.
    return source.buffer.readString(source.buffer.size, java.nio.charset.StandardCharsets.UTF_8)
}

fun validateMainThread() {
    // Compares the calling thread's Looper with the main one; a thread with no Looper also fails.
    if (Looper.getMainLooper() != Looper.myLooper()) {
        throw IllegalStateException("Must be called from the main thread.")
    }
}

/**
 * A null view is ignored; GONE keeps no space in the layout, unlike INVISIBLE.
 */
fun visible(view: View?, visible: Boolean) { view?.visibility = if (visible) View.VISIBLE else View.GONE }

fun requireNonNullProvision(provision: Any?) {
    // A null provision throws NullPointerException; any non-null value passes.
    if (provision != null) return
    throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
}
