/*
 * Plain mutable snapshot of what the service reports. A collector fills it, and ResultKt.present
 * turns it into a UiState together with the pairing progress. Nested types hold the link, each
 * model, recipe, peer, direct-serving status, device facts and recent jobs. The list fields are
 * final and start empty, so readers can iterate them without null checks. The single objects
 * `link` and `direct` start as null, while `device` starts as an empty Device.
 */
package dev.ivo.aigateway.ui;

import java.util.ArrayList;

/**
 * What the service reports, gathered into plain values before a UI state is built.
 */
public final class GatewayInput {

    public boolean configured;
    public boolean noTrustedPublisher;
    public int offeredKeysPending;
    public int offeredKeysIgnored;
    public boolean coreRunning;
    public boolean hubRole;
    public boolean serviceRunning;
    public boolean keepAwake;
    public boolean autoApplyRecipes;
    public boolean servingEnabled;
    public String startError;
    public UiState.ProtectionsCard protections;

    public static final class Link {
        public String nodeName;
        public String state;
        public String hubName;
        public String url;
        public long connectedSeconds;
        public boolean pending;
        public long backoffSeconds;
        public String lastError;
        public int inFlight;
        public long served;
        public long failed;
    }

    /**
     * Null until the collector sets a link.
     */
    public Link link;

    public static final class Model {
        public String id;
        public String name;
        public String task;
        public String version;
        public String state;
        public String error;
        public String backend;
        public String signatureKeyId;
        public long requests;
        public long loads;
        public long failures;
        public long runs;
        /**
         * NaN until a value is set, so an unset latency stays apart from a real zero.
         */
        public double p50 = Double.NaN;
        public double p90 = Double.NaN;
        public int queue;
        public int memoryMB;
        /**
         * Final and filled in place, so readers never meet a null list.
         */
        public final ArrayList<String> skipped = new ArrayList<>();
        public final ArrayList<String> accelerators = new ArrayList<>();
        public final ArrayList<String[]> tweaks = new ArrayList<>();
        public boolean signed;
        public String publicKeyId;
        public String sha256;
        public int samples;
        public String tweakSource;
        public String input;
        public String output;
    }

    /**
     * Starts empty; entries are added by the collector.
     */
    public final ArrayList<Model> models = new ArrayList<>();

    public static final class RecipeIn {
        public String id;
        public String title;
        public String outcome;
        public String outcomeNotes;
        public int outcomeVersion;
        public String activity;
        public String author;
        public int version;
        public final ArrayList<String> modelIds = new ArrayList<>();
        public final ArrayList<String> knownIssues = new ArrayList<>();
        public final ArrayList<String> prerequisites = new ArrayList<>();
    }

    public final ArrayList<RecipeIn> recipes = new ArrayList<>();
    public final ArrayList<String> notes = new ArrayList<>();
    public final ArrayList<PeerIn> peers = new ArrayList<>();
    public int otherRecipes;

    public static final class PeerIn {
        public String name;
        public String url;
        public boolean up;
        public boolean discovered;
    }

    /**
     * May stay null. The port, address and configured flag below are separate fields and are set
     * independently.
     */
    public Direct direct;
    public int directPort;
    public String lanAddress;
    public boolean directConfigured;

    public static final class Direct {
        public boolean serving;
        public String endpoint;
        public int ticketKeys;
        public long servedOk;
        public String error;
    }

    /**
     * Non-null by default, with empty strings, so device facts can be read before anything is
     * collected.
     */
    public Device device = new Device();

    public static final class Device {
        public String manufacturer = "";
        public String model = "";
        public String soc = "";
        public String os = "";
        public String abi = "";
        public long ramMB;
        public String flavor = "";
        public String appVersion = "";
        public boolean charging;
        public boolean ignoringBatteryOptimizations;
        /**
         * -1 until a level is set, which keeps an unknown level apart from 0%.
         */
        public int batteryPct = -1;
        public boolean television;
    }

    public static final class JobIn {
        public long ms;
        public String model;
        public int status;
        public String path;
        public long atMs;
    }

    /**
     * Starts empty; the collector appends job entries.
     */
    public final ArrayList<JobIn> jobs = new ArrayList<>();

}
