package dev.ivo.aigateway.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The snapshot the screens render from, built once and read as one immutable value.
 *
 * <p>{@code equals} and {@code hashCode} compare a DIGEST of the public fields,
 * reflected ONCE at construction. Because it is reflected, a new public field is
 * part of the digest without any hand-written list.
 */
public final class UiState {
    /** Which screen to show. */
    public final int screen;

    /** The notice banner under the top bar. */
    public final int banner;

    public final long bannerSeconds;
    /** Detail text for the banners that need one. */
    public final String bannerDetail;

    /** What the top-bar switch shows. */
    public final boolean servingEnabled;
    public final Connection connection;
    public final DirectCard direct;
    /** The model rows. */
    public final List<ModelRow> models;
    public final List<RecipeRow> recipes;
    public final boolean showEnableAutoApply;
    /** Whether the Recipes card is shown at all. */
    public final boolean recipesVisible;
    /** Recipes the screen renders no row for. */
    public final int otherRecipes;
    public final DeviceCard device;
    public final List<String> notes;
    public final List<PeerRow> peers;
    public final PairingProgress pairing;
    public final SettingsState settings;
    public final ProtectionsCard protections;

    /** The recent job rows. */
    public final List<JobRow> jobs;

    // Digest of the public fields; what equals and hashCode compare.
    public final transient String digest;

    /**
     * The lists must be non-null, since Collections.unmodifiableList throws NullPointerException
     * on null. The wrappers are views, so the passed lists and the nested card objects must not
     * change after construction: the digest is taken once below and would no longer match what the
     * fields show.
     */
    public UiState(int screen, int banner, int tone, long bannerSeconds, String bannerDetail,
                   boolean servingEnabled,
                   Connection connection, DirectCard direct,
                   ArrayList<ModelRow> models, ArrayList<RecipeRow> recipes,
                   boolean showEnableAutoApply, boolean recipesVisible, int otherRecipes,
                   DeviceCard device, ArrayList<String> notes, ArrayList<PeerRow> peers,
                   PairingProgress pairing, SettingsState settings,
                   ProtectionsCard protections, ArrayList<JobRow> jobs) {
        this.screen = screen;
        this.banner = banner;
        // tone is declared below the constructor but assigned here, before the digest is built, so
        // it is part of the digest like the other fields.
        this.tone = tone;
        this.bannerSeconds = bannerSeconds;
        this.bannerDetail = bannerDetail;
        this.servingEnabled = servingEnabled;
        this.connection = connection;
        this.direct = direct;
        this.models = Collections.unmodifiableList(models);
        this.recipes = Collections.unmodifiableList(recipes);
        this.showEnableAutoApply = showEnableAutoApply;
        this.recipesVisible = recipesVisible;
        this.otherRecipes = otherRecipes;
        this.device = device;
        this.notes = Collections.unmodifiableList(notes);
        this.peers = Collections.unmodifiableList(peers);
        this.pairing = pairing;
        this.settings = settings;
        this.protections = protections;
        this.jobs = Collections.unmodifiableList(jobs);

        // This must stay after every assignment. A public field not yet assigned here would be
        // reflected as its default, 0 or null, and two states that differ only in that field would
        // compare equal.
        StringBuilder sb = new StringBuilder(512);
        append(sb, this, 0);
        this.digest = sb.toString();
    }

    /** The tone of the banner. */
    public final int tone;

    /** Appends a digest of {@code o} to {@code sb}: leaves as values, lists and
     *  arrays element by element, other objects by their public instance fields. */
    public static void append(StringBuilder sb, Object o, int depth) {
        // A null still writes a mark, so later values keep their place and do not shift into its
        // slot.
        if (o == null) {
            sb.append('~');
            return;
        }
        // Leaf values are written as they are.
        if (o instanceof String || o instanceof Number || o instanceof Boolean
                || o instanceof Enum || o instanceof Character) {
            // '|' ends each leaf so neighbours do not run together: 1 then 23 gives "1|23|", while
            // 12 then 3 gives "12|3|".
            sb.append(o).append('|');
            return;
        }
        if (o instanceof Object[]) {
            // The brackets keep grouping visible, so two one-element lists differ from one
            // two-element list. Elements are one level deeper.
            sb.append('[');
            for (Object e : (Object[]) o) append(sb, e, depth + 1);
            sb.append(']');
            return;
        }
        if (o instanceof Iterable) {
            sb.append('[');
            for (Object e : (Iterable<?>) o) append(sb, e, depth + 1);
            sb.append(']');
            return;
        }
        // Pairing progress is written field by field, its phase by name.
        if (o instanceof PairingProgress) {
            // This is checked before the depth cut-off, so pairing progress is always written in
            // full, whatever its depth.
            PairingProgress p = (PairingProgress) o;
            sb.append(phaseName(p.phase))
                    .append(p.deviceFlow).append(p.hub).append(p.hubName)
                    .append(p.userCode).append(p.verificationUrl)
                    .append(p.verificationUrlComplete).append(p.expiresAtMs)
                    .append(p.intervalSec).append(p.error).append('|');
            return;
        }
        // Nesting deeper than this is cut off.
        if (depth > 6) {
            // Only objects read field by field are cut here, because leaves, arrays, lists and
            // pairing progress return above. A difference inside an object deeper than 6 does not
            // reach the digest, so such states compare equal. The chain state 0, settings 1,
            // protections 2, reasons 3 stays well inside the limit.
            sb.append('?');
            return;
        }
        sb.append('{');
        // getFields returns public fields only, inherited ones included. Private and package
        // fields never count.
        for (Field f : o.getClass().getFields()) {
            int m = f.getModifiers();
            // Skipping transient keeps the digest field out of its own value, since it is still
            // null while being built.
            if (Modifier.isStatic(m) || Modifier.isTransient(m)) continue;
            try {
                append(sb, f.get(o), depth + 1);
            } catch (IllegalAccessException e) {
                // A field that cannot be read still writes a mark, so it keeps its place.
                sb.append('!');
            }
        }
        sb.append('}');
    }

    /**
     * Names for pairing phases 1 to 7. Any other value gives the text "null", which differs from
     * the '~' written for a null object.
     */
    private static String phaseName(int phase) {
        switch (phase) {
            case 1: return "IDLE";
            case 2: return "CONTACTING";
            case 3: return "REQUESTING_CODE";
            case 4: return "SHOWING_CODE";
            case 5: return "PAIRED";
            case 6: return "PAIRED_PENDING";
            case 7: return "FAILED";
            default: return "null";
        }
    }

    /** The screen for {@link #screen}: 1 welcome, 2 device code, 3 waiting, 4 home. */
    public Screen screen() {
        return Screen.values()[screen - 1];
    }

    public enum Screen { WELCOME, DEVICE_CODE, WAITING, HOME }

    @Override
    public String toString() {
        return digest;
    }

    @Override
    public boolean equals(Object o) {
        // Two states are equal exactly when their digests match, even when their lists and cards
        // are distinct instances.
        return o instanceof UiState && ((UiState) o).digest.equals(digest);
    }

    @Override
    public int hashCode() {
        // The same digest equals compares — never re-reflect here.
        return digest.hashCode();
    }

    /** Everything the dashboard reads about the live connection. */
    public static final class Connection {
        public String hubName;               // paired hub's name
        public String hubHost;               // host only
        /** The hub's name for this node. */
        public String nodeName;
        public int state;
        /** Why the connection ended; 0 = it has not ended. */
        public int problem;
        public long connectedMinutes;        // current session
        public long backoffSeconds;
        public long served;
        public long failed;
        public int inFlight;
    }

    /** The device card. */
    public static final class DeviceCard {
        public String title;
        public String soc;
        public String os;
        public String ram;
        public String runtime;
        public String abi;
        public boolean television;
        public int batteryPct;
        public boolean hasBattery;
        public boolean charging;
        public boolean suggestExemption;
    }

    public static final class DirectCard {
        public int port;
        public boolean serving;
        /** What failed, when serving could not start. */
        public String error;
        public String endpoint;
        public boolean enabled;              // direct serving switched on
        public int ticketKeys;
        public long served;
        public long relayed;
        public boolean counted;
    }

    /** One finished job, as the Jobs sheet draws it. */
    public static final class JobRow {
        public long atMs;
        public String model;
        public long ms;
        public boolean ok;
        public int status;
        public int path;
        public String detail;
    }

    public static final class ModelRow {
        public String title;
        public String input;
        public String id;
        public String version;
        public String task;
        public int state;
        public String backend;
        public String signedBy;
        public boolean signed;
        public int memoryMB;
        public String output;
        public int accelerator;
        public int queue;
        public long jobs, loads, failures;
        public int samples;
        public String p50, p90;
        public String sha256Short;           // shortened for display
        public String sha256;                // shown in full on demand
        public ArrayList<String[]> tweaks;
        public String tweakSource;
        public String error;
        public ArrayList<String> skipped;
        public ArrayList<String> knownIssues;
        public ArrayList<String> recipeTitles;
    }

    public static final class PeerRow {
        public String name;
        public String url;
        public boolean up;
        public boolean discovered;
    }

    /** The inputs of the dashboard's protections line. */
    public static final class ProtectionsCard {
        public boolean serving;
        public boolean allowMetered;
        public boolean requireCharging;
        public boolean requireScreenOff;
        public int idleMinutes;
        public boolean hasBattery;
        public String pauseAtThermal;
        public long resumeMinutes;
        public ArrayList<String> reasons;
    }

    public static final class RecipeRow {
        public int version;
        public String id;
        public String title;
        public String author;
        public int chip;
        public String detail;
        public boolean canApply;             // an APPLY button can do something
        /** Display list: prerequisites the device misses. */
        public ArrayList<String> prerequisites;
        /** Display list: known issues. */
        public ArrayList<String> knownIssues;
    }

    /** Everything the Settings screen reads. */
    public static final class SettingsState {
        public String appVersion;

        public boolean paired;
        public String hubName;
        public String hubHost;
        public boolean hasBattery;

        public boolean servingEnabled;
        public boolean directEnabled;
        public int directPort;
        public String runtime;

        public ProtectionsCard protections;
        public int keysPending;
        public int keysIgnored;
        public boolean canEditConfig;
        public boolean autoApply;
        public boolean keepAwake;

        public boolean exempt;               // already exempt from battery optimizations
        public boolean canAskHubForKeys;
    }
}
