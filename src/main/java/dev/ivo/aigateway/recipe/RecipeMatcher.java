package dev.ivo.aigateway.recipe;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides whether a {@link Recipe}'s match block is satisfied by the current device.
 *
 * <p>The OS constraint is parsed as a {@link VersionConstraint} and applied to the device's own
 * OS version. Android is recognised by SDK level or its OS name, macOS and Linux by their
 * platform names.
 */
public abstract class RecipeMatcher {

    /**
     * Why the device does not satisfy the recipe, naming the key that fails, or null when it
     * does. When two keys fail, whichever is checked first is reported.
     */
    @Nullable
    public static String mismatch(Recipe recipe, DeviceFacts device) {
        // Lowercased once so the platform tests below ignore case.
        String osName = device.os.toLowerCase(Locale.ROOT);
        String platform;
        // A positive SDK level marks Android whatever the OS name says, and Android is tested
        // before macOS, so a name holding both reads as Android.
        if (device.sdkInt > 0 || osName.contains("android") || osName.contains("google tv")) platform = "android";
        else if (osName.contains("mac") || osName.contains("darwin")) platform = "mac";
        else if (osName.contains("linux")) platform = "linux";
        else platform = "";

        // An adapter runs only on its own platform; an unrecognised platform skips this check.
        if (!platform.isEmpty() && !platform.equals(recipe.adapter))
            return "adapter " + recipe.adapter + " (this node is " + platform + ")";

        Recipe.Match m = recipe.match;
        if (m.manufacturer != null
                && !glob(m.manufacturer, device.manufacturer))
            return "manufacturer: wants " + m.manufacturer + ", device is " + device.manufacturer;

        if (m.model != null && !glob(m.model, device.model))
            return "model: wants " + m.model + ", device is " + device.model;

        // The recipe lists chips and the device needs to match any one of them.
        if (!m.soc.isEmpty()) {
            String chip = device.soc.toLowerCase(Locale.ROOT);
            boolean known = false;
            for (String candidate : m.soc) {
                String want = candidate.trim().toLowerCase(Locale.ROOT);
                // Empty wants are skipped and an empty device chip matches nothing; otherwise a
                // plain substring of the chip name is enough, with glob covering wildcard
                // patterns.
                if (!want.isEmpty() && !chip.isEmpty() && (chip.contains(want) || glob(want, chip)))
                    known = true;
            }
            if (!known) return "soc: wants one of " + m.soc + ", device is " + device.soc;
        }

        for (var os : m.os.entrySet()) {
            String key = os.getKey();
            // An sdk key constrains Android; any other key must name the detected platform itself,
            // such as mac or linux.
            String want = "sdk".equals(key) ? "android" : key;

            // The device's version. Only an sdk constraint wants the integer API level; every
            // other platform compares a dotted version.
            String have;
            // An API level that cannot be found reads as 0, so >=14 fails and <14 holds.
            if ("sdk".equals(key)) {
                int sdk;
                if (device.sdkInt > 0) {
                    sdk = device.sdkInt;
                } else {
                    Matcher api = API.matcher(device.os);
                    sdk = api.find() ? Integer.parseInt(api.group(1)) : 0;
                }
                have = String.valueOf(sdk);
            } else if (!device.osVersion.isEmpty()) {
                have = device.osVersion;
            } else {
                Matcher android = ANDROID.matcher(device.os);
                if (android.find()) {
                    have = android.group(1);
                } else {
                    // API level text is dropped first, so in Google TV API 34 12.1 the version
                    // found is 12.1, not 34.
                    Matcher ver = VER.matcher(API.matcher(device.os).replaceAll(""));
                    have = ver.find() ? ver.group() : "";
                }
            }

            // This runs before the constraint is parsed, so a key for another platform fails even
            // when its constraint is malformed.
            if (!want.equals(platform))
                return "os." + key + ": device OS is "
                        + (platform.isEmpty() ? "unknown" : platform);

            VersionConstraint constraint;
            try {
                constraint = VersionConstraint.parse(os.getValue());
            } catch (IllegalArgumentException e) {
                // A malformed constraint is reported as a mismatch rather than thrown.
                return "os." + key + ": " + e.getMessage();
            }

            // Every comparison has to hold; a version that cannot be read allows nothing.
            boolean allowed = false;
            if (have != null) {
                Matcher found = VersionConstraint.FIND.matcher(have);
                // Takes the first dotted number in the version text; one with more than four parts
                // cannot be read and fails the key.
                if (found.find() && VersionConstraint.VERSION.matcher(found.group()).matches()) {
                    int[] current = Arrays.stream(found.group().split("\\."))
                            .mapToInt(Integer::parseInt).toArray();
                    allowed = true;
                    for (int i = 0; i < constraint.ops.size(); i++) {
                        int[] target = constraint.versions.get(i);
                        int order = VersionConstraint.compare(current, target);
                        // Equal up to the target's length: =14 holds for 14.2.1 and =6.1 for
                        // 6.1.5.
                        boolean exact = VersionConstraint.compare(
                                Arrays.copyOfRange(current, 0, Math.min(current.length, target.length)), target) == 0;
                        int prefix = Math.min(target.length, 2);
                        boolean holds = switch (constraint.ops.get(i)) {
                            case "="  -> exact;
                            case "!=" -> !exact;
                            // > must go past the target's prefix, so >6.1 fails for 6.1.5, and
                            // likewise <=6.1 holds for it.
                            case ">"  -> order > 0 && !exact;
                            case ">=" -> order >= 0;
                            case "<"  -> order < 0;
                            case "<=" -> order <= 0 || exact;
                            // ^ holds the major version, ~ the major and minor.
                            case "^"  -> order >= 0 && current[0] == target[0];
                            // ~6.1.2 holds for 6.1.9 but not 6.2.0; a one-part target such as ~6
                            // acts like ^6.
                            case "~"  -> order >= 0 && VersionConstraint.compare(
                                    Arrays.copyOfRange(current, 0, Math.min(current.length, prefix)),
                                    Arrays.copyOfRange(target, 0, prefix)) == 0;
                            default   -> false;
                        };
                        // The first comparison that fails decides the key.
                        if (!holds) {
                            allowed = false;
                            break;
                        }
                    }
                }
            }
            if (!allowed) {
                return "os." + key + ": wants " + os.getValue() + ", device has "
                        + (have.isEmpty() ? "?" : have);
            }
        }

        if (!m.abi.isEmpty()) {
            boolean present = false;
            // Trimmed, case-insensitive equality against any ABI the device lists.
            for (String t : m.abi) for (String a : device.abis)
                if (t.trim().equalsIgnoreCase(a.trim())) present = true;
            if (!present) return "abi: wants one of " + m.abi + ", device supports " + device.abis;
        }

        // A zero or negative minRamMB sets no limit.
        if (m.minRamMB > 0 && device.ramMB < m.minRamMB)
            return "minRamMB: wants " + m.minRamMB + ", device has " + device.ramMB;

        // Every check passed.
        return null;
    }

    /**
     * Case-insensitive glob: {@code *} matches any run of characters, {@code ?} one, and
     * {@code [abc]} one character from the set ({@code [^abc]} outside it). A pattern with
     * none of these is a literal match.
     */
    public static boolean glob(String pattern, @Nullable String value) {
        String p = pattern.trim().toLowerCase(Locale.ROOT);
        // A null value is matched as an empty string.
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Without wildcards the pattern is a plain case-insensitive equality after trimming.
        if (p.indexOf('*') < 0 && p.indexOf('?') < 0 && p.indexOf('[') < 0) return p.equals(v);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            switch (c) {
                case '*': re.append(".*"); break;
                case '?': re.append('.'); break;
                case '[': {
                    // A [ with no closing ] makes the whole pattern fail rather than match
                    // literally.
                    int close = p.indexOf(']', i + 1);
                    if (close < 0) return false;
                    String body = p.substring(i + 1, close);
                    // Both [^...] and [!...] negate the set.
                    boolean negated = body.startsWith("^") || body.startsWith("!");
                    if (negated) body = body.substring(1);
                    re.append('[').append(negated ? "^" : "");
                    // Letters, digits and - pass through so ranges like [0-9] keep working; any
                    // other character in the set is escaped.
                    for (char b : body.toCharArray()) re.append(b == '-' || Character.isLetterOrDigit(b)
                            ? String.valueOf(b) : "\\" + b);
                    re.append(']');
                    i = close;
                    break;
                }
                default: re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // A set the regex engine rejects, such as the reversed range [z-a], counts as no match.
        try {
            return Pattern.matches(re.toString(), v);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Finds an API level such as API 34 in an OS name; group 1 is the number.
     */
    public static final Pattern API = Pattern.compile("(?i)\\bAPI\\s*(\\d+)");

    /**
     * Finds a version after the word Android, as in Android 14 or Android 12.1.
     */
    public static final Pattern ANDROID = Pattern.compile("(?i)android\\s*([0-9][0-9.]*)");

    public static final Pattern VER = Pattern.compile("[0-9]+(\\.[0-9]+)*");
}
