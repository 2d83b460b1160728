/*
 * Bundles several unrelated roles behind one class, and each method picks its role by casting the
 * delegate field: an encrypted token store over SharedPreferences, a close handler for a hub
 * socket, an HTTP probe callback, an accelerator picker and a model package loader. A method
 * called on an instance built around another delegate type fails with ClassCastException. The
 * token store seals with an AES-256-GCM key kept in the Android key store under one alias, created
 * on first use. Loading checks a package directory and hands it to a verifier, and selection then
 * tries accelerators in order until one runner loads.
 */
package dev.ivo.aigateway;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.ai.edge.litert.Accelerator;

import dev.ivo.aigateway.model.ManifestException;
import dev.ivo.aigateway.model.ModelManifest;
import dev.ivo.aigateway.model.ModelPackage;
import dev.ivo.aigateway.model.ModelTweaks;
import dev.ivo.aigateway.model.PackageVerifier;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.node.HubLink$Probe;
import dev.ivo.aigateway.node.OkHttpConnector$Sock;
import dev.ivo.aigateway.runtime.CompiledModelRunner;
import dev.ivo.aigateway.runtime.InterpreterRunner;
import dev.ivo.aigateway.runtime.ModelRunner;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.runtime.RuntimeContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;



public final class ConnectionPool implements Callback {
   /**
    * Holds SharedPreferences, HubLink, HubLink$Probe, RuntimeContext or PackageVerifier, depending
    * on which methods this instance serves.
    */
   public final Object delegate;
   public final byte classId;

   /** The stored node token, decrypted; null if none is stored. */
   public String get() {
      // Locks on this instance, so on one object a read can't interleave with put's encryption and
      // write.
      synchronized (this) {
         String stored = ((SharedPreferences) delegate).getString("nodeToken", null);
         if (stored == null) return null;
         try {
            // Stored layout is the 12-byte IV followed by ciphertext and a 16-byte tag; a 5-byte
            // token packs to 33 bytes, 44 Base64 characters.
            byte[] packed = Base64.getDecoder().decode(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length and the IV taken from bytes 0 to 11 must match what put
            // wrote.
            cipher.init(Cipher.DECRYPT_MODE, key(),
                     new GCMParameterSpec(128, packed, 0, 12));
            // doFinal checks the tag, so altered data or a replaced key throws and reaches the
            // catch; bad Base64 lands there too.
            return new String(cipher.doFinal(packed, 12, packed.length - 12),
                     StandardCharsets.UTF_8);
         } catch (Exception e) {
            // Undecryptable: treated as absent.
            return null;
         }
      }
   }

   /** Stores the node token, encrypted as get() reads it, and the hub pin JSON. */
   public void put(String token, String pinJson) throws GeneralSecurityException, IOException {
      synchronized (this) {
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         // The key store picks the 12-byte IV.
         cipher.init(Cipher.ENCRYPT_MODE, key());
         byte[] iv = cipher.getIV();
         byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
         // Packs IV then ciphertext with tag, the split get expects; token and pin are then
         // written in one edit, and commit writes synchronously.
         byte[] packed = new byte[iv.length + sealed.length];
         System.arraycopy(iv, 0, packed, 0, iv.length);
         System.arraycopy(sealed, 0, packed, iv.length, sealed.length);
         ((SharedPreferences) delegate).edit()
                  .putString("nodeToken", Base64.getEncoder().encodeToString(packed))
                  .putString("hubPin", pinJson).commit();
      }
   }

   /** The stored hub pin, or null. */
   public String pin() {
      synchronized (this) {
         // The pin is kept as plain text, unlike the token.
         return ((SharedPreferences) delegate).getString("hubPin", null);
      }
   }

   /**
    * Static, so every instance shares the one key under the alias; the key store must be loaded
    * before lookups, and an existing key is reused so earlier tokens stay readable.
    */
   public static SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
      var store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      if (store.containsAlias("aigw-node-token"))
         return ((KeyStore.SecretKeyEntry) store.getEntry("aigw-node-token", null))
                  .getSecretKey();

      var generator = KeyGenerator.getInstance(
               KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      // The generated key is limited to GCM with no padding, 256 bits, for encrypt and decrypt,
      // and is saved under the alias so the next call finds it.
      generator.init(new KeyGenParameterSpec.Builder(
               "aigw-node-token",
               KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
               .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
               .setKeySize(256)
               .build());
      return generator.generateKey();
   }

   public ConnectionPool(Context context) {
      // Uses the application context's preferences file named vault in mode 0, so the passed
      // context itself isn't kept.
      this.classId = 11;
      this.delegate = context.getApplicationContext().getSharedPreferences("vault", 0);
   }

   /**
    * The caller must pass a delegate of the type the intended methods cast to.
    */
   public ConnectionPool(Object delegate, byte classId) {
      this.classId = classId;
      this.delegate = delegate;
   }

   public void closed(OkHttpConnector$Sock s, int code,
                    String reason) {
      HubLink hub = (HubLink) this.delegate;
      // Code 4429 with reason busy gives " (4429 busy)"; a null or empty reason gives " (4429)".
      String detail = " (" + code
               + (reason == null || reason.isEmpty() ? "" : " " + reason)
               + ")";

      // Close codes 4400, 4409 and 4429 count as rejections by the hub.
      boolean rejected = code == 4400 || code == 4409 || code == 4429;
      synchronized (hub) {
         // A close from a socket that is no longer the hub's current one returns here, without
         // calling onGone.
         if (s != hub.socket) return;

         if (rejected) {
            // Raise the attempt count to the first exponent whose backoff reaches the 60 s cap.
            int floor = hub.attempts;
            int exponent = 0;
            // Trace: exponents 0 to 5 give 1000 to 32000 ms, 6 gives 64000, capped to 60000, so
            // attempts becomes at least 6.
            while (true) {
               // The shift is clamped to 0..30 and a non-positive result treated as capped,
               // guarding against overflow.
               long backoff = 1000L << Math.max(0, Math.min(exponent, 30));
               if (backoff <= 0L || backoff > 60000L) {
                  backoff = 60000L;
               }
               if (backoff >= 60000L) {
                  hub.attempts = Math.max(floor, exponent);
                  break;
               }
               exponent++;
            }
         }
      }
      // Runs after the hub lock is released, passing the rejection flag on.
      hub.onGone(s, "hub closed the connection" + detail, 0, rejected);
   }

   @Override
   public void onFailure(Call call, IOException iOException) {
      ((HubLink$Probe) delegate).result(false);
   }

   /**
    * A network failure reports the probe as failed.
    */
   @Override
   public void onResponse(Call call, Response response) {
      // Only status 200 counts as success; any other code, 204 included, reports false.
      try {
         ((HubLink$Probe) delegate).result(response.code() == 200);
      } catch (Throwable th) {
         // If result throws, the response is still closed, a close failure is attached as
         // suppressed, and the original is rethrown.
         try {
            response.close();
         } catch (Throwable closeFailure) {
            th.addSuppressed(closeFailure);
         }
         throw th;
      }
      // Closes the response on the normal path too.
      response.close();
   }

   /**
    * Tries the accelerators in order and returns the first runner that loads; the reasons the
    * others were skipped or failed are collected along the way.
    */
   public RunResult select(ModelPackage modelPackage) throws Exception {
      // Collected reasons go into the RunResult even when a later accelerator succeeds.
      ArrayList<String> failures = new ArrayList<>();
      ModelTweaks modelTweaks = modelPackage.tweaks;
      ModelManifest manifest = modelPackage.manifest;
      ModelManifest.Input input = manifest.input;
      List<ModelManifest.Accelerator> list = modelTweaks.accelerators;
      // A non-null tweaks list replaces the manifest's; an empty one tries nothing and ends at the
      // final throw.
      if (list == null) {
         list = manifest.accelerators;
      }
      for (ModelManifest.Accelerator accelerator : list) {
         Context context = ((RuntimeContext) this.delegate).context;
         boolean floatInput = input.dtype == ModelManifest.DType.FLOAT32;
         String wire = accelerator.wire;
         ModelRunner accelerated = null;
         // Ordinals 0, 1 and 2 map to GPU, NPU and CPU; any other leaves no candidate and is
         // recorded as unsupported.
         switch (accelerator.ordinal()) {
            case 0:
               // GPU only takes float input.
               if (floatInput) accelerated = new CompiledModelRunner(context, modelPackage, Accelerator.GPU);
               break;
            case 1:
               // NPU only takes float input.
               if (floatInput) accelerated = new CompiledModelRunner(context, modelPackage, Accelerator.NPU);
               break;
            case 2:
               // CPU: float input is compiled, anything else runs on the interpreter.
               if (floatInput) {
                  accelerated = new CompiledModelRunner(context, modelPackage, Accelerator.CPU);
               } else {
                  accelerated = new InterpreterRunner(modelPackage);
               }
               break;
         }
         ModelRunner candidate = accelerated;
         if (candidate == null) {
            failures.add(wire + ": not supported for " + input.dtype.wire + " input");
         } else {
            try {
               candidate.load();
               return new RunResult(candidate, failures);
            } catch (Throwable th) {
               // Release the failed candidate before trying the next one.
               candidate.unload();
               String message = th.getMessage();
               // Records the accelerator's wire name, the exception's simple class name and its
               // message if present.
               failures.add(wire + ": " + th.getClass().getSimpleName() + (message == null ? "" : " " + message));
            }
         }
      }
      // Reached only when every accelerator was unsupported or failed to load; reasons are joined
      // with "; ".
      throw new Exception("no accelerator could load " + manifest.id + " (" + String.join("; ", failures) + ")");
   }

   public ModelPackage load(File dir) throws ManifestException, PackageVerifier.VerificationException, IOException {
      File manifestFile = new File(dir, "manifest.json");
      if (!manifestFile.isFile()) {
         throw new ManifestException("manifest.json missing");
      }
      // Exactly 65536 bytes passes and 65537 fails; the size is checked before anything is read.
      if (manifestFile.length() > 65536L) {
         throw new ManifestException("manifest.json larger than 64 KB");
      }

      byte[] manifestFileAsByte = Files.readAllBytes(manifestFile.toPath());
      ModelManifest manifest = ModelManifest.parse(new String(manifestFileAsByte, StandardCharsets.UTF_8));
      String name = manifest.file;
      // The manifest id must equal the directory name exactly, case included.
      if (!manifest.id.equals(dir.getName())) {
         throw new ManifestException("id \"" + manifest.id + "\" must equal directory name \"" + dir.getName() + "\"");
      }
      if (!new File(dir, name).isFile()) {
         throw new ManifestException("model file missing: " + name);
      }

      List<String> labels = null;
      // Labels are read only when output kind equals 2; otherwise the package gets null labels.
      if (manifest.output.kind == 2) {
         String labelsFileName = manifest.output.labels;
         File labelsFile = new File(dir, labelsFileName);
         if (!labelsFile.isFile()) {
            throw new ManifestException("labels file missing: " + labelsFileName);
         }
         labels = new ArrayList<>();
         Iterator lineIterator = Files.readAllLines(labelsFile.toPath(), StandardCharsets.UTF_8).iterator();
         while (lineIterator.hasNext()) {
            // Lines are trimmed and blank ones dropped, order and duplicates kept; "cat", "", "
            // dog " become [cat, dog].
            String label = ((String) lineIterator.next()).trim();
            if (!label.isEmpty()) {
               labels.add(label);
            }
         }
         if (labels.isEmpty()) {
            throw new ManifestException("labels file is empty: " + labelsFileName);
         }
         // Exactly 100000 labels pass; the count is checked after the whole file is read.
         if (labels.size() > 100000) {
            throw new ManifestException("labels file has more than 100000 labels");
         }
      }

      // Built with NONE tweaks and then given to the verifier, whose exceptions propagate, so a
      // package is returned only after verification passes.
      ModelPackage modelPackage = new ModelPackage(manifest, dir, labels, ModelTweaks.NONE);

      ((PackageVerifier) this.delegate).verify(modelPackage);
      return modelPackage;
   }
}
