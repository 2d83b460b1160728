package dev.ivo.aigateway.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.ivo.aigateway.DeviceHost;
import dev.ivo.aigateway.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The screens as a user meets them: MainActivity launched, views found by their text. */
public final class Screens {

    private Screens() {}

    /** MainActivity, launched (notifications allowed) and pumped until its root screen is {@code screen}. */
    static MainActivity open(DeviceHost device, Class<? extends BaseFragment> screen) throws InterruptedException {
        return open(device, screen, Robolectric.buildActivity(MainActivity.class));
    }

    static MainActivity open(DeviceHost device, Class<? extends BaseFragment> screen, ActivityController<MainActivity> launch)
            throws InterruptedException {
        shadowOf(device.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = launch.setup().get();
        assertTrue(device.pumpUntil(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentByTag("root")), 30_000));
        return main;
    }

    /** The text views under {@code root} with the id {@code id} (0: any), in layout order. */
    static List<TextView> texts(View root, int id) {
        List<TextView> found = new ArrayList<>();
        if ((id == 0 || root.getId() == id) && root instanceof TextView t) found.add(t);
        if (root instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) found.addAll(texts(g.getChildAt(i), id));
        return found;
    }

    /** The view with the id {@code id} that reads {@code text}, or null. */
    static TextView find(View root, int id, CharSequence text) {
        for (TextView t : texts(root, id)) if (text.toString().contentEquals(t.getText())) return t;
        return null;
    }

    /** Taps what holds {@code view}: its nearest ancestor (or itself) that listens for clicks. */
    public static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
