/*
 * Exercises the hub's recipe, publisher-key, update and market routes end to end through the app's
 * screens. hub() starts StandinHub over a temp folder whose files each test writes first. start
 * adds a linked, serving node that trusts one publisher key, then opens MainActivity. Tests find
 * visible text in the view tree with find, wait for it with await (which pumps the device) and tap
 * it with tap; prompt reaches the owner's dialog fragment. Documents are signed with the
 * publisher's Ed25519 key over canonical JSON, so a field changed after signing breaks the
 * signature.
 */
package dev.ivo.aigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import dev.ivo.aigateway.model.Hashing;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.trust.Ed25519;
import dev.ivo.aigateway.trust.TestKey;
import dev.ivo.aigateway.ui.Screens;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.hub.StandinHub;

/** The hub routes besides the link, served by the stand-in from a folder, as the app's screens reach them. */
@RunWith(RobolectricTestRunner.class)
public class HubRoutesTest {

    /**
     * Each test instance gets its own key; it signs recipes and the update manifest, and the node
     * is told to trust it.
     */
    final TestKey publisher = new TestKey();
    StandinHub hub;
    DeviceHost device;
    /**
     * Kept so stop can take the activity through pause, stop and destroy.
     */
    ActivityController<MainActivity> opened;
    MainActivity main;
    /**
     * Each test sets this before hub() or start, because the hub serves its files and packages
     * from it.
     */
    File folder;

    /** The stand-in serving {@code folder}, on which the owner's protections let the node serve. */
    void hub() throws Exception {
        // The hub starts on port 0, and the real port comes back through hub.port().
        hub = new StandinHub(0, HubLinkTest.HUB_TOKEN);
        hub.out = new java.io.PrintStream(java.io.OutputStream.nullOutputStream());
        hub.files = folder;
        hub.packages = new File(folder, "packages");
        hub.startHub();
        device = new DeviceHost();
    }

    /** A node linked to the stand-in, trusting the publisher, serving; then the owner opens the app. */
    void start(String extraConf) throws Exception {
        hub();
        // Node files are linked to this hub with a free direct port and the publisher in
        // trustedPublishers; extraConf follows them and must begin with a comma.
        File files = Fixtures.nodeFiles(Files.createTempDirectory("node").toFile(), hub.hubLinkJson(),
                ",\"directPort\":" + Fixtures.freePort() + ",\"trustedPublishers\":[{\"keyId\":\"" + publisher.id + "\",\"publicKey\":\"" + publisher.b64 + "\"}]" + extraConf);
        device.install(protections(files));
        GatewayActions.setServing(device.app, true);
        // The activity opens only after the link reaches state 4, so the screens run against a
        // linked node.
        assertTrue(device.pumpUntil(() -> CoreHolder.current() != null && CoreHolder.current().hubLink.status().state == 4, 30_000));
        main = (opened = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    static File protections(File files) throws Exception {
        // protections.json is written before install so the node may serve; it requires charging,
        // does not require the screen off and allows metered networks.
        write(new File(files, "protections.json"), "{\"requireCharging\": true, \"requireScreenOff\": false,"
                + " \"idleMinutes\": 0, \"pauseAtThermal\": 0, \"allowMetered\": true}");
        return files;
    }

    @After
    public void stop() {
        // The app goes as its process does: the screen closes, the services stop.
        if (opened != null) opened.pause().stop().destroy();
        if (device != null) device.shutdown();
        if (hub != null) hub.stop();
    }

    static void write(File file, String text) throws Exception {
        // Parent folders are created so paths such as updates/manifest.json can be written into an
        // empty folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** {@code doc} with the publisher's signature over its canonical JSON. */
    Map<String, Object> signed(Map<String, Object> doc) {
        // The signature covers the doc as it stands now, then goes under "signature", so any later
        // put, as with forged, invalidates it.
        String sig = publisher.signB64(Ed25519.write(doc).getBytes(StandardCharsets.UTF_8));
        doc.put("signature", Map.of("keyId", publisher.id, "sig", sig));
        return doc;
    }

    static Map<String, Object> recipe(String id, Object... more) {
        // Each recipe starts with id, version 1 and adapter "android". more is read as key, value
        // pairs, so it needs an even length and a String at each even index.
        Map<String, Object> r = new LinkedHashMap<>(Map.of("id", id, "version", 1, "adapter", "android"));
        for (int i = 0; i < more.length; i += 2) r.put((String) more[i], more[i + 1]);
        return r;
    }

    /** The first visible view under {@code root} that shows {@code text}, or null. */
    static View find(View root, String text) {
        // An invisible view hides its whole subtree, because this check comes before its children
        // are visited.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Only exact text matches; the search is depth-first and the first hit wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static StringBuilder texts(View root, StringBuilder out) {
        // Gathers visible texts for failure messages, each after a '|'. Unlike find, it still
        // visits the children of invisible views.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView) out.append('|').append(((TextView) root).getText());
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) texts(((ViewGroup) root).getChildAt(i), out);
        return out;
    }

    View screen() {
        return main.getWindow().getDecorView();
    }

    /** Waits until {@code text} shows on the window of {@code root} (null while it has none). */
    View await(java.util.function.Supplier<View> root, String text) throws Exception {
        View[] v = new View[1];
        // root is read again on every pump because windows come and go, and v[0] carries the match
        // out of the lambda.
        boolean shown = device.pumpUntil(() -> root.get() != null && (v[0] = find(root.get(), text)) != null, 20_000);
        // On timeout the message lists every visible text on the window, or null when no window
        // shows.
        assertTrue(text + " not in " + (root.get() == null ? null : texts(root.get(), new StringBuilder())), shown);
        return v[0];
    }

    /** Waits for {@code text} on {@code root} and taps it (or the row that holds it). */
    void tap(java.util.function.Supplier<View> root, String text) throws Exception {
        // The pump after the click lets the work the click posted run.
        Screens.click(await(root, text));
        device.pump();
    }

    /** The window of the owner's prompt, or null while none shows. */
    View prompt() {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("prompt");
        // This is null while no fragment has the "prompt" tag or its dialog has not been created.
        Dialog d = f == null ? null : ((DialogFragment) f).getDialog();
        return d == null ? null : d.getWindow().getDecorView();
    }

    @Test
    public void recipesFromTheHubApplyWhereTheyMatchAndTheirSignaturesHold() throws Exception {
        folder = Files.createTempDirectory("hub-files").toFile();
        // A package called extra is built and moved to packages/extra/1 in the hub's folder, the
        // id and version the fit recipe names.
        File built = Fixtures.modelPackage(Files.createTempDirectory("built").toFile(), "extra", "{\"kind\":\"embedding\",\"dim\":8}", 8, null);
        Files.move(built.toPath(), NodeDirectTest.mkdirs(new File(folder, "packages/extra/1")));
        // forged gets a title after signing, so its signature no longer matches its content.
        Map<String, Object> forged = signed(recipe("forged"));
        forged.put("title", "changed after signing");
        // There are three recipes: fit names the extra model, other matches only the manufacturer
        // "nobody", and forged is tampered.
        write(new File(folder, "recipes.json"), Ed25519.write(Map.of("recipes", List.of(
                signed(recipe("fit", "models", List.of(Map.of("id", "extra", "version", "1")))),
                signed(recipe("other", "match", Map.of("manufacturer", "nobody"))), forged))));
        // autoApplyRecipes is on, and no prompt is tapped before fit is expected to apply.
        start(",\"autoApplyRecipes\":true");
        tap(this::screen, main.getString(R.string.recipes_check));

        Map<String, JSONObject> status = new HashMap<>();
        // hub.inbox is read under its lock, and a later status for the same recipe overwrites an
        // earlier one; the wait ends when two distinct recipes have reported.
        boolean told = device.pumpUntil(() -> {
            synchronized (hub.inbox) {
                for (JSONObject m : hub.inbox) if (m.optString("type").equals("recipeStatus")) status.put(m.optString("recipe"), m);
            }
            return status.size() == 2;
        }, 60_000);
        assertTrue(String.join("\n", CoreHolder.log(device.app).recent()), told);
        assertEquals("applied", status.get("fit").getString("status"));
        // Applying fit installed the package in the app's files as packages/extra with its
        // manifest.
        assertTrue(new File(device.app.getFilesDir(), "packages/extra/manifest.json").isFile());
        assertEquals("failed", status.get("forged").getString("status"));
        // The failure note for forged must begin with "signature: ".
        assertTrue(status.get("forged").getString("notes"), status.get("forged").getString("notes").startsWith("signature: "));
        RecipeManager recipes = CoreHolder.recipes(device.app);
        // Entries are read under the manager's lock; other stays listed with a mismatch naming the
        // manufacturer it wants.
        synchronized (recipes) {
            RecipeManager.Entry other = recipes.entries.stream().filter(e -> e.recipe.id.equals("other")).findFirst().get();
            assertTrue(other.mismatch, other.mismatch.startsWith("manufacturer: wants nobody"));
        }
    }

    @Test
    public void askingTheHubForItsPublisherKeysPutsItsKeyToTheOwner() throws Exception {
        folder = Files.createTempDirectory("hub-files").toFile();
        hub();
        device.install(protections(Files.createTempDirectory("app").toFile()));
        // The pairing payload holds version 1, the hub URL, a fresh code from the hub and the
        // hub's certificate hash.
        String payload = new JSONObject().put("v", 1).put("hub", "https://127.0.0.1:" + hub.port())
                .put("code", hub.newCode()).put("hubCertSha256", hub.certSha256).toString();
        // The activity opens with the "pair" extra, and accepting the prompt that shows links the
        // node.
        main = (opened = Robolectric.buildActivity(MainActivity.class, new Intent(device.app, MainActivity.class).putExtra("pair", payload)).setup()).get();
        tap(this::prompt, main.getString(R.string.confirm_pair_accept));
        // Linked with no publisher trusted, the node asks by itself; the hub has no keys yet.
        boolean asked = device.pumpUntil(() -> CoreHolder.log(device.app).recent().stream()
                .anyMatch(l -> l.contains("the hub refused /v1/publishers: HTTP 404")), 30_000);
        // The hub has no publishers.json yet, so the node's own request gets a 404, and the log
        // line proves it asked.
        assertTrue(String.valueOf(CoreHolder.log(device.app).recent()), asked);

        // Now the hub has a key; asking again from the protections card must show that key id in
        // the prompt.
        write(new File(folder, "publishers.json"), "{\"publishers\":[{\"keyId\":\"" + publisher.id + "\",\"publicKey\":\"" + publisher.b64 + "\"}]}");
        tap(this::screen, main.getString(R.string.card_protections));
        tap(this::screen, main.getString(R.string.settings_offered_keys_ask));
        await(this::prompt, publisher.id);
    }

    @Test
    public void aSignedUpdateIsOfferedOnHomeAndATamperedApkIsRefused() throws Exception {
        folder = Files.createTempDirectory("hub-files").toFile();
        // The manifest's sha256 is taken from these bytes, but the apk the hub serves holds other
        // text, so verification after download must fail.
        byte[] apk = "the release apk".getBytes(StandardCharsets.UTF_8);
        Map<String, Object> manifest = new LinkedHashMap<>(Map.of("version", "0.2.11", "versionCode", 2011, "url", "/updates/app.apk",
                "size", apk.length, "sha256", Hashing.hex(MessageDigest.getInstance("SHA-256").digest(apk)), "notes", "Faster start"));
        // The manifest is signed by the trusted publisher, so the offer shows on home and only the
        // apk hash check fails.
        write(new File(folder, "updates/manifest.json"), Ed25519.write(signed(manifest)));
        write(new File(folder, "updates/app.apk"), "the altered apk");
        start("");
        // Robolectric's package manager now reports that the app may request package installs.
        shadowOf(device.app.getPackageManager()).setCanRequestPackageInstalls(true);

        await(this::screen, main.getString(R.string.update_title, "0.2.11"));
        // Home shows the signing key's id next to the offer.
        assertNotNull(find(screen(), publisher.id));
        tap(this::screen, main.getString(R.string.update_install));
        await(this::screen, main.getString(R.string.update_failed, "the update could not be downloaded or verified"));
        // The log gives the cause as a sha256 mismatch.
        assertTrue(CoreHolder.log(device.app).recent().stream().anyMatch(l -> l.contains("update failed: sha256 mismatch")));
    }

    @Test
    public void theListingsPriceShowsOnHomeAndASavedPriceIsServedNext() throws Exception {
        folder = Files.createTempDirectory("hub-files").toFile();
        // One listing priced at 0.25 and earnings of 1.5 net, both for node-a's emb model.
        write(new File(folder, "listings.json"), "{\"feePercent\": 10, \"listings\": [{\"node\": \"node-a\", \"model\": \"emb\","
                + " \"price\": \"0.25\", \"perSecond\": 0, \"visibility\": \"market\", \"enabled\": true}]}");
        write(new File(folder, "earnings.json"), "{\"earnings\": [{\"node\": \"node-a\", \"model\": \"emb\", \"net\": \"1.5\","
                + " \"requests\": 6, \"unverified\": 0}]}");
        start("");
        await(this::screen, main.getString(R.string.market_chip_earned_today, "1.5"));
        // Tapping the price shown on home opens the model's screen.
        tap(this::screen, main.getString(R.string.market_amount, "0.25"));

        tap(this::screen, main.getString(R.string.market_edit));
        // The price dialog is a child fragment of the "model" fragment, tagged "price-saved".
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("model")
                .getChildFragmentManager().findFragmentByTag("price-saved")).getDialog();
        EditText input = dialog.findViewById(R.id.price_input);
        // A price with seven decimal places is refused; the error appears on the layout and the
        // same dialog stays open for the next try.
        input.setText("1.1234567");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.market_edit_invalid), ((TextInputLayout) dialog.findViewById(R.id.price_layout)).getError().toString());
        input.setText("0.4");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save is followed by a GET of the listings, which now gives the saved price.
        await(this::screen, main.getString(R.string.market_price_value, "0.4"));
    }
}
