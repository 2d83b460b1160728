package dev.ivo.aigateway;

import dev.ivo.aigateway.model.ModelManifest.Layout;

/** Static helpers shared across the app. */
public final class Helpers {

    private Helpers() {
    }

    /**
     * Packs 0xAARRGGBB pixels into normalised floats, (channel / 255 - mean[c]) / std[c] with a null mean as 0 and a
     * null std as 1: NCHW as three planes (out[c * n + i]), any other layout interleaved (out[3 * i + c]).
     */
    public static void packFloat(int[] argb, Layout layout, float[] mean, float[] std, float[] out) {
        int n = argb.length;
        for (int i = 0; i < n; i++) {
            int p = argb[i];
            for (int c = 0; c < 3; c++) {
                float v = (p >> (16 - 8 * c) & 0xff) / 255f;
                if (mean != null) v -= mean[c];
                if (std != null) v /= std[c];
                out[layout == Layout.NCHW ? c * n + i : 3 * i + c] = v;
            }
        }
    }

    /** One audit JSONL line (without the newline); absent values are JSON null. */
    public static String toJson(dev.ivo.aigateway.audit.AuditLog$Entry e, java.time.Instant at) {
        Object nul = org.json.JSONObject.NULL;
        try {
            return new org.json.JSONObject()
                    .put("at", at.toString())
                    .put("client", e.client == null ? nul : e.client)
                    .put("transport", e.transport == null ? nul : e.transport)
                    .put("phase", e.phase == null ? nul : e.phase)
                    .put("op", e.op == null ? nul : e.op)
                    .put("model", e.model == null ? nul : e.model)
                    .put("status", e.status)
                    .put("ms", e.ms)
                    .put("bytes", e.bytes)
                    .put("peer", e.peer == null ? nul : e.peer)
                    .toString();
        } catch (org.json.JSONException x) {
            throw new IllegalStateException(x);
        }
    }

    /** The # HELP and # TYPE lines of a Prometheus metric family. */
    public static void header(StringBuilder sb, String name, String type, String help) {
        sb.append("# HELP ").append(name).append(' ')
                .append(help.replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
        sb.append("# TYPE ").append(name).append(' ').append(type).append('\n');
    }

    /** A Prometheus label value with backslash, double quote and newline escaped. */
    public static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    /** A number as Prometheus text: NaN, +Inf, -Inf, whole numbers without a fraction. */
    public static String num(double v) {
        if (Double.isNaN(v)) return "NaN";
        if (Double.isInfinite(v)) return v > 0 ? "+Inf" : "-Inf";
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return Long.toString((long) v);
        return Double.toString(v);
    }

    /** SHA-256 as 64 lowercase hex digits; null hashes as empty. */
    public static String sha256Hex(byte[] data) {
        byte[] d;
        try {
            d = java.security.MessageDigest.getInstance("SHA-256").digest(data == null ? new byte[0] : data);
        } catch (java.security.NoSuchAlgorithmException x) {
            throw new IllegalStateException(x);
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte b : d) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }

    /**
     * The device key that signs job keys and sealing proofs: an ECDSA P-256 pair kept in
     * {@code dir} (device.key PKCS#8, device.pub X.509), made on first use.
     */
    public static dev.ivo.aigateway.sealing.Sealing$DeviceSigner load(java.io.File dir)
            throws java.io.IOException, java.security.GeneralSecurityException {
        java.io.File priv = new java.io.File(dir, "device.key");
        java.io.File pub = new java.io.File(dir, "device.pub");
        java.security.KeyFactory ec = java.security.KeyFactory.getInstance("EC");
        if (!priv.isFile() || !pub.isFile()) {
            java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
            g.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
            java.security.KeyPair pair = g.generateKeyPair();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("cannot create " + dir);
            java.nio.file.Files.write(pub.toPath(), pair.getPublic().getEncoded());
            java.nio.file.Files.write(priv.toPath(), pair.getPrivate().getEncoded());
        }
        byte[] pubDer = java.nio.file.Files.readAllBytes(pub.toPath());
        java.security.PrivateKey key = ec.generatePrivate(
                new java.security.spec.PKCS8EncodedKeySpec(java.nio.file.Files.readAllBytes(priv.toPath())));
        return new dev.ivo.aigateway.runtime.RunResult(pubDer, key, (byte) 7);
    }

    /**
     * Takes the pairing request pushed as {@code dir/pairing-request.json}: the file is removed
     * and its payload returned; null when there is none. A payload that does not parse throws.
     */
    public static dev.ivo.aigateway.pair.PairingPayload takeRequest(java.io.File dir) throws java.io.IOException {
        java.io.File file = new java.io.File(dir, "pairing-request.json");
        if (!file.isFile()) return null;
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        java.nio.file.Files.delete(file.toPath());
        dev.ivo.aigateway.pair.PairingPayload payload = dev.ivo.aigateway.pair.PairingPayload.parse(text);
        if (payload == null) throw new IllegalArgumentException("not a pairing payload");
        return payload;
    }

    /** Takes the pushed {@code dir/pairing-reset} marker: true when it was there (it is removed). */
    public static boolean takeReset(java.io.File dir) {
        java.io.File file = new java.io.File(dir, "pairing-reset");
        return file.exists() && file.delete();
    }

    /** The serving notification (channel "gateway", id 1); a null state reads as starting. */
    public static android.app.Notification build(android.content.Context ctx, dev.ivo.aigateway.ui.UiState ui) {
        dev.ivo.aigateway.ui.GatewayNotification$Content c = content(ui);
        android.app.Notification.Builder b = new android.app.Notification.Builder(ctx, "gateway")
                .setSmallIcon(R.drawable.ic_hub)
                .setContentTitle(bannerTitle(ctx, c.banner))
                .setContentText(noteText(ctx, ui, c))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(android.app.Notification.CATEGORY_SERVICE)
                .setContentIntent(android.app.PendingIntent.getActivity(ctx, 0,
                        new android.content.Intent(ctx, MainActivity.class),
                        android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        if (c.pauseAction) {
            android.content.Intent pause = new android.content.Intent("dev.ivo.aigateway.action.PAUSE_SERVING")
                    .setClass(ctx, dev.ivo.aigateway.ui.NotificationActionReceiver.class);
            b.addAction(new android.app.Notification.Action.Builder(
                    android.graphics.drawable.Icon.createWithResource(ctx, R.drawable.ic_pause_circle),
                    ctx.getString(R.string.note_pause),
                    android.app.PendingIntent.getBroadcast(ctx, 1, pause,
                            android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        }
        return b.build();
    }

    /** What the notification for {@code ui} shows, as one string: equal keys mean an equal notification. */
    public static String key(android.content.Context ctx, dev.ivo.aigateway.ui.UiState ui) {
        dev.ivo.aigateway.ui.GatewayNotification$Content c = content(ui);
        return bannerTitle(ctx, c.banner) + '\n' + noteText(ctx, ui, c) + '\n' + c.pauseAction;
    }

    /** The notification's figures: banner, loaded models, jobs through the hub (-1 unlinked) and direct. */
    static dev.ivo.aigateway.ui.GatewayNotification$Content content(dev.ivo.aigateway.ui.UiState ui) {
        dev.ivo.aigateway.ui.GatewayNotification$Content c = new dev.ivo.aigateway.ui.GatewayNotification$Content();
        if (ui == null) {
            c.banner = 8;
            c.relayed = -1L;
            c.pauseAction = true;
            return c;
        }
        c.banner = ui.banner;
        c.pauseAction = ui.servingEnabled;
        c.relayed = ui.connection == null ? -1L : ui.connection.served;
        c.direct = ui.direct == null ? 0L : ui.direct.served;
        for (dev.ivo.aigateway.ui.UiState.ModelRow m : ui.models) if (m.state == 1) c.models++;
        return c;
    }

    /** The banner's detail when it has one, else the models and job counts. */
    static String noteText(android.content.Context ctx, dev.ivo.aigateway.ui.UiState ui, dev.ivo.aigateway.ui.GatewayNotification$Content c) {
        String detail = ui == null ? null : bannerDetail(ctx, ui);
        if (detail != null && !detail.isEmpty()) return detail;
        if (ui == null) return null;
        return ctx.getString(R.string.note_text, c.models,
                ResultKt.count(Math.max(0L, c.relayed)), ResultKt.count(c.direct));
    }

    /** Title of serving banner {@code banner} (the codes of ResultKt.present, 1 to 11). */
    public static String bannerTitle(android.content.Context ctx, int banner) {
        return ctx.getString(switch (banner) {
            case 1 -> R.string.banner_serving;
            case 2 -> R.string.banner_pending;
            case 3 -> R.string.banner_connecting;
            case 4 -> R.string.banner_reconnecting;
            case 5 -> R.string.banner_offline;
            case 6 -> R.string.banner_token_rejected;
            case 7 -> R.string.banner_paused;
            case 9 -> R.string.banner_start_failed;
            case 10 -> R.string.banner_hub_role;
            case 11 -> R.string.banner_local;
            default -> R.string.banner_starting;
        });
    }

    /** The banner's second line: the wait before the next attempt (4), the LAN address (10, 11) or the start error (9). */
    public static String bannerDetail(android.content.Context ctx, dev.ivo.aigateway.ui.UiState s) {
        if (s.banner == 4) return s.bannerSeconds > 0
                ? ctx.getString(R.string.banner_detail_backoff, ResultKt.duration(s.bannerSeconds)) : null;
        if (s.bannerDetail == null || s.bannerDetail.isEmpty()) return null;
        if (s.banner == 10 || s.banner == 11) return ctx.getString(R.string.banner_detail_address, s.bannerDetail);
        return s.bannerDetail;
    }

    /** Text for link problem {@code problem} (ResultKt.link's codes); null when there is none. */
    public static String linkProblem(android.content.Context ctx, int problem) {
        if (problem <= 1) return null;
        return ctx.getString(switch (problem) {
            case 2 -> R.string.link_problem_no_network;
            case 3 -> R.string.link_problem_token;
            case 4 -> R.string.link_problem_refused;
            case 5 -> R.string.link_problem_unreachable;
            case 6 -> R.string.link_problem_timeout;
            case 7 -> R.string.link_problem_tls;
            case 8 -> R.string.link_problem_replaced;
            case 9 -> R.string.link_problem_bad_message;
            default -> R.string.link_problem_other;
        });
    }

    /** Text for pairing problem {@code kind} (ResultKt.pairing's codes); 1 and unknown codes read as "other". */
    public static String pairingProblem(android.content.Context ctx, int kind) {
        return ctx.getString(switch (kind) {
            case 2 -> R.string.pairing_problem_code_unknown;
            case 3 -> R.string.pairing_problem_rate_limited;
            case 4 -> R.string.pairing_problem_unreachable;
            case 5 -> R.string.pairing_problem_denied;
            case 6 -> R.string.pairing_problem_expired;
            case 7 -> R.string.pairing_problem_paired_elsewhere;
            case 8 -> R.string.pairing_problem_bad_hub;
            case 9 -> R.string.pairing_problem_bad_code;
            case 10 -> R.string.pairing_problem_cancelled;
            case 11 -> R.string.pairing_problem_declined;
            default -> R.string.pairing_problem_other;
        });
    }

    /** Text for model state {@code state}: 1 loaded, 2 loading, 4 error, else not loaded. */
    public static String modelState(android.content.Context ctx, int state) {
        return ctx.getString(switch (state) {
            case 1 -> R.string.model_state_loaded;
            case 2 -> R.string.model_state_loading;
            case 4 -> R.string.model_state_error;
            default -> R.string.model_state_idle;
        });
    }

    /** "name (host)", or whichever of the two is known; "" when neither is. */
    public static String hubLabel(android.content.Context ctx, String name, String host) {
        boolean hasName = name != null && !name.isEmpty();
        boolean hasHost = host != null && !host.isEmpty();
        if (hasName && hasHost && !name.equalsIgnoreCase(host)) return ctx.getString(R.string.hub_label, name, host);
        return hasName ? name : hasHost ? host : "";
    }

    /** Micro-units as a plain decimal with up to six places and no trailing zeros: 1500000 gives "1.5". */
    public static String amount(long micros) {
        return java.math.BigDecimal.valueOf(micros, 6).stripTrailingZeros().toPlainString();
    }

    /** A percentage with up to two decimals: 10.0 gives "10%", 2.5 gives "2.5%". */
    public static String percent(double value) {
        return java.math.BigDecimal.valueOf(value).setScale(2, java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * The market card of model {@code id}: kind 1 hidden (not linked), 2 loading, 3 its listing,
     * 4 forbidden, 5 offline or not listed. A listing card has both listing and today set; its data
     * is stale when kept from an earlier fetch (status 5) or older than ten minutes.
     */
    public static dev.ivo.aigateway.ui.Market$Card card(dev.ivo.aigateway.ui.Market$State s, String id, long now) {
        dev.ivo.aigateway.ui.Market$Card c = new dev.ivo.aigateway.ui.Market$Card();
        if (s == null) {
            c.kind = 2;
            return c;
        }
        c.hubBase = s.hubBase;
        dev.ivo.aigateway.ui.Market$Listing listing = id == null ? null : (dev.ivo.aigateway.ui.Market$Listing) s.listings.get(id);
        if (s.status == 1) c.kind = 1;
        else if (s.status == 2) c.kind = 2;
        else if (s.status == 4) c.kind = 4;
        else if (listing == null) c.kind = 5;
        else {
            c.kind = 3;
            c.listing = listing;
            dev.ivo.aigateway.ui.Market$Today today = (dev.ivo.aigateway.ui.Market$Today) s.today.get(id);
            c.today = today != null ? today : new dev.ivo.aigateway.ui.Market$Today();
            c.ageMinutes = Math.max(0L, (now - s.fetchedAtMs) / 60_000L);
            c.stale = s.status == 5 || c.ageMinutes >= 10;
        }
        return c;
    }

    /** The listing chip of a market card: 1 none, 2 on the market, 3 private, 4 paused. */
    public static int chip(dev.ivo.aigateway.ui.Market$Card c) {
        if (c.kind != 3 || c.listing == null) return 1;
        if (!c.listing.enabled) return 4;
        return c.listing.market() ? 2 : 3;
    }

    /**
     * The listings of node {@code node} in a {@code /v1/listings} body, by model:
     * {"feePercent": 10, "listings": [{"node", "model", "price", "perSecond", "visibility":
     * "market"|"private", "enabled", "suggested", "low", "high"}]}, amounts as decimals. A row
     * without "node" counts as this node's; a missing suggestion reads as -1 (none).
     */
    public static java.util.Map<String, dev.ivo.aigateway.ui.Market$Listing> parseListings(String body, String node)
            throws org.json.JSONException {
        java.util.LinkedHashMap<String, dev.ivo.aigateway.ui.Market$Listing> out = new java.util.LinkedHashMap<>();
        org.json.JSONArray rows = new org.json.JSONObject(body).optJSONArray("listings");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            org.json.JSONObject o = rows.getJSONObject(i);
            if (o.has("node") && !o.getString("node").equals(node)) continue;
            dev.ivo.aigateway.ui.Market$Listing l = new dev.ivo.aigateway.ui.Market$Listing();
            l.model = o.getString("model");
            l.price = micros(o.opt("price"), 0L);
            l.perSecond = micros(o.opt("perSecond"), 0L);
            l.visibility = o.optString("visibility", "private");
            l.enabled = o.optBoolean("enabled", true);
            l.suggested = micros(o.opt("suggested"), -1L);
            l.low = micros(o.opt("low"), -1L);
            l.high = micros(o.opt("high"), -1L);
            out.put(l.model, l);
        }
        return out;
    }

    /**
     * Today's earnings of node {@code node} in a {@code /v1/earnings?days=1} body, by model:
     * {"earnings": [{"node", "model", "net", "requests", "unverified"}]}, net as a decimal; rows of
     * one model add up.
     */
    public static java.util.Map<String, dev.ivo.aigateway.ui.Market$Today> parseEarnings(String body, String node)
            throws org.json.JSONException {
        java.util.LinkedHashMap<String, dev.ivo.aigateway.ui.Market$Today> out = new java.util.LinkedHashMap<>();
        org.json.JSONArray rows = new org.json.JSONObject(body).optJSONArray("earnings");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            org.json.JSONObject o = rows.getJSONObject(i);
            if (o.has("node") && !o.getString("node").equals(node)) continue;
            dev.ivo.aigateway.ui.Market$Today t = (dev.ivo.aigateway.ui.Market$Today) ((java.util.Map) out)
                    .computeIfAbsent(o.getString("model"), new dev.ivo.aigateway.ui.MarketMapper((byte) 0));
            t.net += micros(o.opt("net"), 0L);
            t.requests += o.optLong("requests");
            t.unverified += o.optLong("unverified");
        }
        return out;
    }

    /** A decimal amount (number or string) in micro-units; {@code absent} when missing or null. */
    static long micros(Object value, long absent) {
        if (value == null || value == org.json.JSONObject.NULL) return absent;
        return new java.math.BigDecimal(String.valueOf(value)).movePointRight(6)
                .setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
    }

    /**
     * Splits a screen's content into two columns: side by side on a TV, else one under the other
     * (both then fill the width).
     */
    public static android.widget.LinearLayout[] split(android.widget.LinearLayout content, boolean tv) {
        content.setOrientation(tv ? android.widget.LinearLayout.HORIZONTAL : android.widget.LinearLayout.VERTICAL);
        int gap = content.getResources().getDimensionPixelSize(R.dimen.card_gap);
        android.widget.LinearLayout[] cols = new android.widget.LinearLayout[2];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = new android.widget.LinearLayout(content.getContext());
            cols[i].setOrientation(android.widget.LinearLayout.VERTICAL);
            android.widget.LinearLayout.LayoutParams lp = tv
                    ? new android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    : new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            if (tv && i > 0) lp.setMarginStart(gap);
            content.addView(cols[i], lp);
        }
        return cols;
    }
}
