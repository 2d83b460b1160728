package okhttp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.ai.edge.litert.Accelerator;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.assetpacks.ax;
import com.google.android.play.core.assetpacks.bm;
import com.google.android.play.core.assetpacks.cf;
import com.google.android.play.core.assetpacks.ek;
import com.google.android.play.core.assetpacks.internal.aq;
import com.google.android.play.core.assetpacks.internal.as;
import com.google.android.play.core.assetpacks.p;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.GenericGFPoly;
import com.google.zxing.common.reedsolomon.ReedSolomonException;
import com.google.zxing.pdf417.decoder.ec.ModulusGF;
import com.journeyapps.barcodescanner.DecoderThread;

import dev.ivo.aigateway.R;
import dev.ivo.aigateway.model.ManifestException;
import dev.ivo.aigateway.model.ModelManifest;
import dev.ivo.aigateway.model.ModelManifest$Accelerator;
import dev.ivo.aigateway.model.ModelManifest$DType;
import dev.ivo.aigateway.model.ModelPackage;
import dev.ivo.aigateway.model.ModelTweaks;
import dev.ivo.aigateway.model.PackageVerifier;
import dev.ivo.aigateway.model.PackageVerifier$VerificationException;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.node.HubLink$$ExternalSyntheticLambda0;
import dev.ivo.aigateway.node.OkHttpConnector$Sock;
import dev.ivo.aigateway.peer.PeerDirectory;
import dev.ivo.aigateway.recipe.Recipe$Match;
import dev.ivo.aigateway.runtime.CompiledModelRunner;
import dev.ivo.aigateway.runtime.InterpreterRunner;
import dev.ivo.aigateway.runtime.ModelRunner;
import dev.ivo.aigateway.runtime.RunResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

import okhttp3.internal._UtilJvmKt$$ExternalSyntheticLambda0;
import okhttp3.internal._UtilJvmKt$$ExternalSyntheticLambda1;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.connection.ConnectPlan;
import okhttp3.internal.connection.ExchangeFinder;
import okhttp3.internal.connection.RealCall;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RealRoutePlanner;
import okhttp3.internal.connection.RoutePlanner$ConnectResult;
import okhttp3.internal.connection.RoutePlanner$Plan;

public final class ConnectionPool implements OnSuccessListener, as, Callback, ExchangeFinder {
   public final Object delegate;
   public final byte classId;

   /** The stored node token, decrypted; null if none is stored. */
   public String get() {
      synchronized (this) {
         String stored = ((SharedPreferences) delegate).getString("nodeToken", null);
         if (stored == null) return null;
         try {
            // The stored value is a 12-byte IV followed by the GCM ciphertext and its 128-bit tag;
            // a 5-byte token is stored as 12 + 5 + 16 = 33 bytes before Base64.
            byte[] packed = Base64.getDecoder().decode(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The key comes from the keystore alias; if that key was ever replaced, every earlier
            // token fails the tag check and reads as absent.
            cipher.init(Cipher.DECRYPT_MODE, key(),
                     new GCMParameterSpec(128, packed, 0, 12));
            return new String(cipher.doFinal(packed, 12, packed.length - 12),
                     StandardCharsets.UTF_8);
         } catch (Exception e) {
            // Undecryptable: treated as absent.
            return null;
         }
      }
   }

   /** The stored hub pin, or null. */
   public String pin() {
      synchronized (this) {
         return ((SharedPreferences) delegate).getString("hubPin", null);
      }
   }

   /**
    * Returns the AES key under the alias, creating it on first use; later calls load the same
    * entry, so only one key exists per alias.
    */
   public static SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
      var store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      if (store.containsAlias("aigw-node-token"))
         return ((KeyStore.SecretKeyEntry) store.getEntry("aigw-node-token", null))
                  .getSecretKey();

      var generator = KeyGenerator.getInstance(
               KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      // GCM with no padding and a 256-bit key; the spec allows both encrypt and decrypt, and get()
      // needs decrypt.
      generator.init(new KeyGenParameterSpec.Builder(
               "aigw-node-token",
               KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
               .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
               .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
               .setKeySize(256)
               .build());
      return generator.generateKey();
   }

   /**
    * The cast to T is erased, so a checked throwable passes through unwrapped; the return type
    * only lets callers write "throw rethrow(...)".
    */
   private static <T extends Throwable> RuntimeException rethrow(
            Throwable throwable) throws T {
      throw (T) throwable;
   }

   public ConnectionPool(_UtilJvmKt$$ExternalSyntheticLambda1 lambda) {
      this.classId = 17;
      SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
      // With zero core threads and a SynchronousQueue, each task goes straight to an idle thread
      // or a new one; idle threads end after 60 s.
      this.delegate = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, queue, lambda);
   }

   public ConnectionPool(Context context) {
      this.classId = 11;
      // Mode 0 is MODE_PRIVATE; the application context keeps the preferences from holding a
      // shorter-lived context.
      this.delegate = context.getApplicationContext().getSharedPreferences("vault", 0);
   }

   public ConnectionPool(Object delegate, byte classId) {
      this.classId = classId;
      this.delegate = delegate;
   }

   @Override
   public Object a() {
      // classId picks which type delegate holds, so each cast here must match the constructor that
      // set that id.
      switch (this.classId) {
         case 2:
            ek source = (ek) this.delegate;
            ConnectionPool connectionPool = new ConnectionPool(source, (byte) 4);
            aq provider = new aq(connectionPool);
            return new cf(provider);
         case 4:
            return ((as) this.delegate).a();
         default:
            Context context = ((p) this.delegate).a;
            ResultKt.a(context);
            return context;
      }
   }

   public Context getContext() {
      Context context = ((p) this.delegate).a;
      ResultKt.a(context);
      return context;
   }

   public void closed(OkHttpConnector$Sock s, int code,
                    String reason) {
      HubLink hub = (HubLink) this.delegate;
      String detail = " (" + code
               + (reason == null || reason.isEmpty() ? "" : " " + reason)
               + ")";

      // Close codes 4400, 4409 and 4429 count as rejections by the hub.
      boolean rejected = code == 4400 || code == 4409 || code == 4429;
      synchronized (hub) {
         // A close from a socket that is no longer current is ignored entirely, including the
         // onGone call below.
         if (s != hub.socket) return;

         if (rejected) {
            // Raise the attempt count to the first exponent whose backoff reaches the 60 s cap.
            int floor = hub.attempts;
            int exponent = 0;
            while (true) {
               // 1000 << 5 is 32 000 ms and 1000 << 6 is 64 000, capped to 60 000, so the loop
               // stops at exponent 6; attempts is raised to at least 6 and never lowered.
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
      // Called outside the hub lock with the rejected flag, so onGone can apply its own delay.
      hub.onGone(s, "hub closed the connection" + detail, 0, rejected);
   }

   /** Reed-Solomon correction of {@code bits} in place, using {@code check} check symbols. */
   public void decode(int check,
                    int[] bits) throws ReedSolomonException {
      GenericGF field = (GenericGF) this.delegate;
      if (bits.length == 0) {
         _UtilJvmKt$$ExternalSyntheticLambda0.m();
         return;
      }
      // Leading zero coefficients are stripped before evaluating the received polynomial.
      int n = bits.length;
      int[] coefficients;
      // An all-zero input collapses to the single coefficient 0.
      if (n > 1 && bits[0] == 0) {
         int firstOne = 1;
         while (firstOne < n && bits[firstOne] == 0) {
            firstOne++;
         }
         if (firstOne == n) {
            coefficients = new int[]{0};
         } else {
            coefficients = new int[n - firstOne];
            System.arraycopy(bits, firstOne, coefficients, 0, coefficients.length);
         }
      } else {
         coefficients = bits;
      }
      int[] syndrome = new int[check];
      boolean erasure = true;
      for (int i = 0; i < check; i++) {
         // Evaluation points start at alpha^1 when generatorBase is set, otherwise alpha^0.
         int exponent = field.expTable[(field.generatorBase ? 1 : 0) + i];
         int sum;
         // Shortcuts: at x = 1 the value is the constant term, at alpha the XOR of all
         // coefficients; otherwise Horner's rule.
         if (exponent == 0) {
            sum = coefficients[coefficients.length - 1];
         } else if (exponent == 1) {
            sum = 0;
            for (int m = 0; m < coefficients.length; m++) {
               sum ^= coefficients[m];
            }
         } else {
            sum = coefficients[0];
            for (int m = 1; m < coefficients.length; m++) {
               sum = field.multiply(exponent, sum) ^ coefficients[m];
            }
         }
         // Stored highest degree first, the order GenericGFPoly takes its coefficients in.
         syndrome[check - 1 - i] = sum;
         if (sum != 0) {
            erasure = false;
         }
      }
      // Every syndrome zero means no detectable error; bits is left untouched.
      if (erasure) {
         return;
      }
      GenericGFPoly syndromePoly = new GenericGFPoly(field, syndrome);
      GenericGFPoly monomial = field.buildMonomial(check, 1);

      // Extended Euclidean algorithm: the last remainder gives omega, the last cofactor sigma.
      GenericGFPoly dividend = syndromePoly;
      GenericGFPoly divisor = monomial;
      // The larger-degree polynomial must be the dividend for the first division.
      if (divisor.getDegree() >= dividend.getDegree()) {
         GenericGFPoly swap = divisor;
         divisor = dividend;
         dividend = swap;
      }
      GenericGFPoly t = field.one;
      GenericGFPoly tPrevious = field.zero;
      // Stops once the remainder drops below check/2; with 10 check symbols that is degree 4,
      // allowing up to 5 errors.
      while (divisor.getDegree() >= check / 2) {
         if (divisor.isZero()) {
            throw new ReedSolomonException("r_{i-1} was zero");
         }
         int inverseLeading = field.inverse(divisor.getCoefficient(divisor.getDegree()));
         GenericGFPoly quotient = field.zero;
         while (dividend.getDegree() >= divisor.getDegree() && !dividend.isZero()) {
            int degreeDiff = dividend.getDegree() - divisor.getDegree();
            int scale = field.multiply(dividend.getCoefficient(dividend.getDegree()), inverseLeading);
            quotient = quotient.addOrSubtract(field.buildMonomial(degreeDiff, scale));
            dividend = dividend.addOrSubtract(divisor.multiplyByMonomial(degreeDiff, scale));
         }
         GenericGFPoly next = quotient.multiply(t).addOrSubtract(tPrevious);
         if (dividend.getDegree() >= divisor.getDegree()) {
            _UtilJvmKt$$ExternalSyntheticLambda0.m("Division algorithm failed to reduce polynomial?");
            return;
         }
         GenericGFPoly remainder = dividend;
         dividend = divisor;
         divisor = remainder;
         tPrevious = t;
         t = next;
      }
      // sigma is scaled so its constant term is 1; a zero constant term cannot be normalised.
      int sigmaTildeAtZero = t.getCoefficient(0);
      if (sigmaTildeAtZero == 0) {
         throw new ReedSolomonException("sigmaTilde(0) was zero");
      }
      int inverse = field.inverse(sigmaTildeAtZero);
      GenericGFPoly sigmaTilde = t.multiply(inverse);
      GenericGFPoly omega = divisor.multiply(inverse);

      // Error locations are the inverses of the roots of the error locator.
      int degree = sigmaTilde.getDegree();
      int[] errorLocations;
      // For a degree-1 locator 1 + c·x the single root is 1/c, so the location is c itself.
      if (degree == 1) {
         errorLocations = new int[]{sigmaTilde.getCoefficient(1)};
      } else {
         errorLocations = new int[degree];
         int found = 0;
         // Brute-force root search over every nonzero field element, stopping once degree roots
         // are found.
         for (int x = 1; x < field.size && found < degree; x++) {
            if (sigmaTilde.evaluateAt(x) == 0) {
               errorLocations[found] = field.inverse(x);
               found++;
            }
         }
         if (found != degree) {
            throw new ReedSolomonException("Error locator degree does not match number of roots");
         }
      }

      // Forney's formula for the error magnitudes.
      int count = errorLocations.length;
      int[] errorMagnitudes = new int[count];
      for (int i = 0; i < count; i++) {
         int xiInverse = field.inverse(errorLocations[i]);
         int denominator = 1;
         for (int j = 0; j < count; j++) {
            if (i != j) {
               int term = field.multiply(errorLocations[j], xiInverse);
               // Flipping the low bit is XOR with 1, giving 1 + term in GF(2^m): 6 becomes 7 and 7
               // becomes 6.
               denominator = field.multiply(denominator, (term & 1) == 0 ? term | 1 : term & ~1);
            }
         }
         errorMagnitudes[i] = field.multiply(omega.evaluateAt(xiInverse), field.inverse(denominator));
         if (field.generatorBase) {
            // With generatorBase set the evaluation points are shifted by one power, needing one
            // more factor of Xi^-1.
            errorMagnitudes[i] = field.multiply(errorMagnitudes[i], xiInverse);
         }
      }

      for (int i = 0; i < errorLocations.length; i++) {
         int location = errorLocations[i];
         if (location == 0) {
            _UtilJvmKt$$ExternalSyntheticLambda0.m();
            return;
         }
         // Positions count back from the end by the location's log: 26 symbols and log 3 gives
         // position 22.
         int position = bits.length - 1 - field.logTable[location];
         if (position < 0) {
            throw new ReedSolomonException("Bad error location");
         }
         // XOR is addition in GF(2^m), so this removes the error.
         bits[position] ^= errorMagnitudes[i];
      }
   }

   @Override
   public RealConnection find() {
      try {
         IOException firstException = null;
         // Cancellation is checked only between attempts, not during a connect.
         while (!((RealRoutePlanner) this.delegate).call.canceled) {
            try {
               RoutePlanner$Plan plan = ((RealRoutePlanner) this.delegate).plan();
               if (!plan.isReady()) {
                  RoutePlanner$ConnectResult connectResult = plan.connectTcp();
                  // TLS setup runs only when TCP neither failed nor produced a follow-up plan.
                  if (connectResult.nextPlan == null && connectResult.throwable == null) {
                     connectResult = plan.connectTlsEtc();
                  }
                  ConnectPlan nextPlan = connectResult.nextPlan;
                  Throwable throwable = connectResult.throwable;
                  if (throwable != null) {
                     throw throwable;
                  }
                  if (nextPlan != null) {
                     ((RealRoutePlanner) this.delegate).deferredPlans.addFirst(nextPlan);
                     continue;
                  }
               }
               return plan.handleSuccess();
            } catch (IOException e) {
               // The first failure is the one thrown; later ones ride along as suppressed.
               if (firstException == null) {
                  firstException = e;
               } else {
                  ExceptionsKt.addSuppressed(firstException, e);
               }
               // Failures are swallowed while the planner still has routes.
               if (!((RealRoutePlanner) this.delegate).hasNext(null)) {
                  throw firstException;
               }
            }
         }
         _UtilJvmKt$$ExternalSyntheticLambda0.m$2("Canceled");
         return null;
      } catch (Throwable thrown) {
         // Rethrows checked exceptions unwrapped despite find() declaring none.
         throw rethrow(thrown);
      }
   }

   @Override
   public void onFailure(RealCall realCall, IOException iOException) {
      ((HubLink$$ExternalSyntheticLambda0) delegate).result(false);
   }

   public void onPreviewError() {
      // running is read and the message posted under the same lock.
      synchronized (((DecoderThread) this.delegate).LOCK) {
         if (((DecoderThread) this.delegate).running) {
            ((DecoderThread) this.delegate).handler.obtainMessage(
                     R.id.zxing_preview_failed).sendToTarget();
         }
      }
   }

   @Override
   public void onResponse(RealCall realCall, Response response) {
      // The response is closed on both paths; a failure in close is attached to the original
      // throwable.
      try {
         ((HubLink$$ExternalSyntheticLambda0) delegate).result(response.code == 200);
      } catch (Throwable th) {
         try {
            response.close();
         } catch (Throwable closeFailure) {
            th.addSuppressed(closeFailure);
         }
         throw th;
      }
      response.close();
   }

   @Override
   public void onSuccess(Object obj) {
      switch (this.classId) {
         case 1:
            ax target = (ax) this.delegate;
            target.f();
            break;
         default:
            bm storage = (bm) this.delegate;
            List list = (List) obj;
            int current = storage.e.a();
            Iterator listIterator = storage.O().listIterator(0);
            while (listIterator.hasNext()) {
               File file = (File) listIterator.next();
               // Files whose names are in the list are always kept; the others get Q only when
               // their H value differs from current.
               if (!list.contains(file.getName()) && bm.H(file, true) != current) {
                  bm.Q(file);
               }
            }
            break;
      }
   }

   /**
    * Tries the accelerators in order and returns the first runner that loads; the reasons the
    * others were skipped or failed are collected along the way.
    */
   public RunResult select(ModelPackage modelPackage) throws Exception {
      ArrayList<String> failures = new ArrayList<>();
      ModelTweaks modelTweaks = modelPackage.tweaks;
      ModelManifest manifest = modelPackage.manifest;
      Recipe$Match input = manifest.input;
      List<ModelManifest$Accelerator> list = modelTweaks.accelerators;
      // A non-null accelerator list in the tweaks replaces the manifest's order entirely.
      if (list == null) {
         list = manifest.accelerators;
      }
      // An empty list reaches the throw below with no reasons.
      for (ModelManifest$Accelerator accelerator : list) {
         Context context = ((p) this.delegate).a;
         boolean floatInput = (ModelManifest$DType) input.soc == ModelManifest$DType.FLOAT32;
         String wire = accelerator.wire;
         ModelRunner accelerated = null;
         // Only ordinals 0 to 2 build a runner; any other accelerator is recorded as unsupported.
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
            failures.add(wire + ": not supported for " + ((ModelManifest$DType) input.soc).wire + " input");
         } else {
            try {
               candidate.load();
               // The reasons gathered for earlier accelerators are returned with the runner that
               // loaded.
               return new RunResult(candidate, failures);
            } catch (Throwable th) {
               // Release the failed candidate before trying the next one.
               candidate.unload();
               String message = th.getMessage();
               failures.add(wire + ": " + th.getClass().getSimpleName() + (message == null ? "" : " " + message));
            }
         }
      }
      throw new Exception("no accelerator could load " + manifest.id + " (" + String.join("; ", failures) + ")");
   }

   @Override
   public RealRoutePlanner getRoutePlanner() {
      return (RealRoutePlanner) this.delegate;
   }

   public ModelPackage load(File dir) throws ManifestException, PackageVerifier$VerificationException, IOException {
      File manifestFile = new File(dir, "manifest.json");
      if (!manifestFile.isFile()) {
         throw new ManifestException("manifest.json missing");
      }
      // Size is checked before reading, so at most 65 536 bytes are ever read.
      if (manifestFile.length() > 65536L) {
         throw new ManifestException("manifest.json larger than 64 KB");
      }

      byte[] manifestFileAsByte = Files.readAllBytes(manifestFile.toPath());
      ModelManifest manifest = ModelManifest.parse(new String(manifestFileAsByte, StandardCharsets.UTF_8));
      String name = manifest.file;
      // The manifest id must equal the directory name exactly.
      if (!manifest.id.equals(dir.getName())) {
         throw new ManifestException("id \"" + manifest.id + "\" must equal directory name \"" + dir.getName() + "\"");
      }
      if (!new File(dir, name).isFile()) {
         throw new ManifestException("model file missing: " + name);
      }

      List<String> labels = null;
      if (manifest.output.kind == 2) {
         String labelsFileName = manifest.output.labels;
         File labelsFile = new File(dir, labelsFileName);
         if (!labelsFile.isFile()) {
            throw new ManifestException("labels file missing: " + labelsFileName);
         }
         labels = new ArrayList<>();
         // Lines are trimmed and blank ones dropped, so blank lines count toward neither limit.
         Iterator lineIterator = Files.readAllLines(labelsFile.toPath(), StandardCharsets.UTF_8).iterator();
         while (lineIterator.hasNext()) {
            String label = ((String) lineIterator.next()).trim();
            if (!label.isEmpty()) {
               labels.add(label);
            }
         }
         if (labels.isEmpty()) {
            throw new ManifestException("labels file is empty: " + labelsFileName);
         }
         if (labels.size() > 100000) {
            throw new ManifestException("labels file has more than 100000 labels");
         }
      }

      ModelPackage modelPackage = new ModelPackage(manifest, dir, labels, ModelTweaks.NONE);

      ((PackageVerifier) this.delegate).verify(modelPackage);
      return modelPackage;
   }

   public ConnectionPool(byte classId) {
      this.classId = classId;
      switch (classId) {
         case 7:
            this.delegate = ModulusGF.PDF417_GF;
            break;
         case 18:
            this.delegate = new LinkedHashSet<>();
            break;
         default:
            this.delegate = new PeerDirectory(TaskRunner.INSTANCE);
            break;
      }
   }
}
