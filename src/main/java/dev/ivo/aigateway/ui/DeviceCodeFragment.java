/*
 * Shows device-code pairing from the pairing part of each UiState passed to render. Each phase
 * shows one of three groups: the request in progress, the waiting code with its URL and QR code,
 * or the failure. The QR bitmap is made on the shared QR thread and set on the image through the
 * main-thread handler. While waiting, updateCountdown reruns itself once a second through the same
 * handler and reads the progress kept in `last`. The buttons pass cancel and confirm to
 * PairingController, and the back callback resets an abandoned pairing before it passes the press
 * on.
 */
package dev.ivo.aigateway.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.ResultKt;

import static dev.ivo.aigateway.ui.PairingProgress.Phase.*;

/** Device-code pairing: requesting a code, showing it with its URL and QR code, or the
 * failure. Which part is visible follows {@link PairingProgress#phase}. */
public final class DeviceCodeFragment extends BaseFragment {

    /** One thread, so QR renders finish in the order they were started. */
    public static final ExecutorService QR =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "pairing-qr"));

    /**
     * Main-thread handler that carries both the QR image posts and the countdown ticks, so
     * onDestroyView can drop them all with one call.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public View requesting;
    public View failed;
    public View codeGroup;
    public TextView requestingText;
    public TextView userCode;
    public TextView url;
    public TextView pollText;
    public TextView expiresText;
    public TextView failedText;
    public TextView failedDetails;
    public ImageView qr;

    /** The URL the QR code is rendered for. */
    public String qrFor;

    /**
     * Progress from the most recent device-flow render. It is compared against to detect a phase
     * change, and updateCountdown reads its expiry and interval.
     */
    public PairingProgress last = PairingProgress.IDLE;

    @Override
    @Nullable
    public final View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_code, container, false);
    }

    @Override
    public final void onDestroyView() {
        // A null token removes every pending callback and message, including the countdown and any
        // QR image post, so none of them touches views of the destroyed layout.
        handler.removeCallbacksAndMessages(null);
        // The recreated ImageView starts empty, so clearing the remembered URL makes the next
        // WAITING render start a new QR render.
        qrFor = null;
        super.onDestroyView();
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        requesting = view.findViewById(R.id.requesting_group);
        failed = view.findViewById(R.id.failed_group);
        codeGroup = view.findViewById(R.id.code_group);
        requestingText = view.findViewById(R.id.requesting_text);
        userCode = view.findViewById(R.id.user_code);
        url = view.findViewById(R.id.verification_url);
        pollText = view.findViewById(R.id.poll_text);
        expiresText = view.findViewById(R.id.expires_text);
        failedText = view.findViewById(R.id.failed_text);
        failedDetails = view.findViewById(R.id.failed_details);
        qr = view.findViewById(R.id.qr);
        super.onViewCreated(view, savedInstanceState);

        // One listener serves both cancel buttons: the one in the code group and the one in the
        // requesting group.
        View.OnClickListener onCancel = v -> PairingController.get().cancel();
        view.findViewById(R.id.cancel_button).setOnClickListener(onCancel);
        view.findViewById(R.id.requesting_cancel).setOnClickListener(onCancel);
        view.findViewById(R.id.retry_button).setOnClickListener(new BaseFragmentClickListener(this, (byte) 4));
        view.findViewById(R.id.back_button).setOnClickListener(
                v -> PairingController.get().confirm());

        // Tied to the view's lifecycle owner, so the callback is removed together with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                PairingController.get().resetIfAbandoned();
                // Disabled before dispatching again, so the press goes on to the next callback or
                // the activity's default instead of coming back here.
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    @Override
    public final void render(@NonNull UiState state) {
        PairingProgress p = state.pairing;
        // Progress from other flows is ignored, so `last` keeps the previous device-flow progress.
        if (!p.deviceFlow) return;
        boolean showCode = p.phase == PairingProgress.Phase.WAITING;

        // Focus moves only when the phase changes, not on every poll.
        boolean newStage = p.phase != last.phase;
        last = p;

        // REQUESTING, WAITING and FAILED each show exactly one group. Any other phase hides all
        // three.
        ResultKt.visible(requesting, p.phase == PairingProgress.Phase.REQUESTING);
        ResultKt.visible(codeGroup, showCode);
        ResultKt.visible(failed, p.phase == PairingProgress.Phase.FAILED);

        switch (p.phase) {
            case REQUESTING -> {
                requestingText.setText(getString(
                        R.string.device_code_requesting, ResultKt.host(p.hub)));
                if (newStage) requireView().findViewById(R.id.requesting_cancel).requestFocus();
            }

            case WAITING -> {
                // Spaces and dashes are removed and the letters upper-cased: "abcd-efgh" becomes
                // "ABCDEFGH", and the next step turns it into "ABCD-EFGH". A code of any other
                // length is shown without a dash, and a null code shows as empty.
                String code = p.userCode == null ? "" : p.userCode
                        .replaceAll("[\\s-]", "")
                        .toUpperCase(Locale.ROOT);
                if (code.length() == 8) code = code.substring(0, 4) + "-" + code.substring(4);
                userCode.setText(code);
                // Read out character by character, without the dash.
                StringBuilder spoken = new StringBuilder();
                for (char c : code.toCharArray()) {
                    if (c != '-') {
                        spoken.append(c).append(' ');
                    }
                }
                // For "ABCD-EFGH" the description is "A B C D E F G H".
                userCode.setContentDescription(spoken.toString().trim());

                url.setText(wrapDots(p.verificationUrl));
                // The displayed text contains invisible joiners, so screen readers get the plain
                // URL instead.
                url.setContentDescription(p.verificationUrl);
                pollText.setText(R.string.device_code_waiting);

                // The complete URL is preferred when it is present and non-empty; otherwise the
                // plain verification URL is used.
                String forQr = p.verificationUrlComplete != null
                        && !p.verificationUrlComplete.isEmpty()
                        ? p.verificationUrlComplete : p.verificationUrl;
                // A new render starts only when the URL differs from the one last started, so
                // repeated polls with the same URL do not render again. The size is read here on
                // the main thread, before the task is handed to the QR thread.
                if (forQr != null && !forQr.equals(qrFor)) {
                    qrFor = forQr;
                    int size = getResources().getDimensionPixelSize(R.dimen.qr_size);
                    QR.execute(() -> {
                        Bitmap bitmap;
                        try {
                            bitmap = QrGenerator.render(forQr, size);
                        } catch (Exception e) {
                            // The URL and the code stay on screen without a QR code.
                            bitmap = null;
                        }
                        // Effectively final copy for the lambda. A null bitmap clears the image.
                        Bitmap made = bitmap;
                        handler.post(() -> qr.setImageBitmap(made));
                    });
                }

                // Restarts the countdown from the new `last`. updateCountdown first removes any
                // queued tick, so repeated renders never stack ticks.
                updateCountdown();
                if (newStage) requireView().findViewById(R.id.cancel_button).requestFocus();
            }

            case FAILED -> {
                // The error text is mapped to a kind, and the kind is turned into the message
                // shown.
                int kind = ResultKt.pairing(p.error);
                failedText.setText(Helpers.pairingProblem(requireContext(), kind));
                // Details appear only when there is an error text. With no error, null clears
                // them.
                failedDetails.setText(
                        p.error == null ? null : getString(R.string.details_prefix, p.error));
                if (newStage) requireView().findViewById(R.id.retry_button).requestFocus();
            }
        }
    }

    /** Keeps the host on one line by wrapping its dots, dashes and colons in word
     *  joiners, and lets the path break before each slash. */
    private static String wrapDots(String url) {
        // The host and path are split so that joiners go only into the host.
        if (url == null) return "";
        // The host ends at the first "/" after the scheme, or at the end of the string.
        int schemeEnd = url.indexOf("://");
        int hostBegins = schemeEnd < 0 ? 0 : schemeEnd + 3;
        int hostEnds = url.indexOf('/', hostBegins);
        if (hostEnds < 0) hostEnds = url.length();

        // Room for a few inserted characters. The builder grows if more joiners are needed.
        StringBuilder out = new StringBuilder(url.length() + 16);
        // The scheme is copied as it is.
        out.append(url, 0, hostBegins);
        for (int i = hostBegins; i < hostEnds; i++) {
            char c = url.charAt(i);
            if (c == '.' || c == '-' || c == ':') {
                // WORD JOINER on both sides: no line break at this character.
                out.append('\u2060').append(c).append('\u2060');
            } else {
                out.append(c);
            }
        }
        // A zero-width space before each slash of the path allows a break there.
        for (int i = hostEnds; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/') out.append('\u200B');
            out.append(c);
        }
        return out.toString();
    }

    public final void updateCountdown() {
        // Removing first keeps at most one tick queued, however often this method is called.
        handler.removeCallbacks(countdown);
        // Stops when the view is gone or the phase is no longer WAITING. Nothing is rescheduled,
        // so the ticking ends there.
        if (getView() == null || last.phase != PairingProgress.Phase.WAITING) return;
        long remaining = last.expiresAtMs - System.currentTimeMillis();
        if (remaining > 0) {
            // The interval shown is at least 1 second, even when the progress reports 0.
            int interval = Math.max(1, last.intervalSec);
            // Rounds up to whole seconds: 1500 ms becomes 2, and any positive remainder shows at
            // least "0:01".
            long total = Math.max(0, (remaining + 999) / 1000);
            long hours = total / 3600;
            long minutes = (total % 3600) / 60;
            long seconds = total % 60;
            // For example, 3725 s shows as "1:02:05" and 125 s shows as "2:05".
            String time = hours > 0
                    ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
                    : String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
            expiresText.setText(getString(R.string.device_code_checking, interval, time));
            // Next update on the next whole second.
            handler.postDelayed(countdown, 1000 - System.currentTimeMillis() % 1000);
        } else {
            // Once the code has expired, no further tick is scheduled.
            expiresText.setText(R.string.device_code_expired);
        }
    }

    /**
     * A single Runnable instance, so removeCallbacks matches the one that was posted.
     */
    public final Runnable countdown = this::updateCountdown;
}
