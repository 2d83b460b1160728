package dev.ivo.aigateway;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.AppCompatDelegate$Api24Impl;
import androidx.appcompat.app.AppCompatDelegate$Api33Impl;
import androidx.appcompat.app.AppCompatDelegateImpl;
import androidx.arch.core.executor.ArchTaskExecutor$$ExternalSyntheticLambda0;
import androidx.core.os.BuildCompat;
import androidx.core.os.LocaleListCompat;
import androidx.core.os.LocaleListPlatformWrapper;
import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import androidx.profileinstaller.Encoding;
import androidx.tracing.Trace;
import androidx.work.impl.Processor$$ExternalSyntheticLambda2;

import dev.ivo.aigateway.pair.HubPin;
import dev.ivo.aigateway.pair.OfferedPublisherKeys$Entry;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.ui.GatewayMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.text.MatcherMatchResult;

import org.json.JSONArray;

/**
 * Background jobs selected by kind. RESTART_SERVICE and any unlisted kind take the default branch.
 */
public final class GatewayActions$Maintenance implements Runnable {
    final static byte OFFERED_KEYS = 0, APP_LOCALES = 1, PROFILE_LATER = 2, PROFILE = 3, RECIPE_FETCH = 4, RESET_DECLINED = 5, RESTART_SERVICE = 6;
    public final byte kind;
    public final Context context;

    public GatewayActions$Maintenance(Context context, byte kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        Context c = context;
        switch (kind) {
            // Headless gateways never prompt, so there is nothing to re-offer.
            case OFFERED_KEYS: {
                try {
                    if (CoreHolder.headless(c, null)) break;
                    MatcherMatchResult store = CoreHolder.store(c);
                    HubPin pin = HubPin.fromJson(CoreHolder.vault(c).pin());
                    // The store is bound to the current pairing origin, then pruned of keys
                    // already trusted, before the re-offers are computed.
                    store.bindTo(pin != null ? pin.pairOrigin : null);
                    ArrayList hubKeys = CoreHolder.trusted(c);
                    store.prune(hubKeys);
                    JSONArray ready = new JSONArray();
                    for (Object offer : store.toReoffer(hubKeys, GatewayActions.queuedKeyIds()))
                        ready.put(((OfferedPublisherKeys$Entry) offer).key());
                    if (ready.length() > 0) {
                        CoreHolder.log(c).line("pairing: " + ready.length()
                                + " publisher key(s) offered by the hub still wait for confirmation");
                        GatewayActions.confirmKeys(ready);
                    }
                    // Recovery runs last. It skips itself whenever the store still holds offers,
                    // so it only asks the hub when nothing is offered.
                    GatewayActions.recoverPublisherKeys(c, false, hubKeys);
                } catch (Exception e) {
                    // Any failure is logged, and the refresh below still runs.
                    CoreHolder.log(c).line("pairing: cannot re-offer publisher keys: " + e.getMessage());
                }
                GatewayMonitor.get().refresh();
                break;
            }
            case APP_LOCALES: {
                // Hand the locales AppCompat stored itself over to the framework's locale
                // manager once, then mark the sync as done.
                if (Build.VERSION.SDK_INT >= 33) {
                    // API 33 and up only. The enabled state of this component marks the locale
                    // sync as done, so it happens once.
                    ComponentName svc = new ComponentName(c, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    if (c.getPackageManager().getComponentEnabledSetting(svc)
                            != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        LocaleListCompat current = LocaleListCompat.sEmptyLocaleList;
                        if (BuildCompat.isAtLeastT()) {
                            Object localeManager = null;
                            Iterator iterator = AppCompatDelegate.sActivityDelegates.iterator();
                            while (iterator.hasNext()) {
                                AppCompatDelegate delegate = (AppCompatDelegate) ((WeakReference) iterator.next()).get();
                                if (delegate == null) continue;
                                Context delegateContext = ((AppCompatDelegateImpl) delegate).mContext;
                                if (delegateContext == null) continue;
                                localeManager = delegateContext.getSystemService(Context.LOCALE_SERVICE);
                                break;
                            }
                            if (localeManager != null) {
                                LocaleList list = AppCompatDelegate$Api33Impl.localeManagerGetApplicationLocales(localeManager);
                                current = new LocaleListCompat(new LocaleListPlatformWrapper(list));
                            }
                        } else if (AppCompatDelegate.sRequestedAppLocales != null) {
                            current = AppCompatDelegate.sRequestedAppLocales;
                        }
                        // Locales stored by AppCompat are copied only when the framework reports
                        // none. They never overwrite locales it already holds.
                        if (current.mImpl.mLocaleList.isEmpty()) {
                            String stored = Trace.readLocales(c);
                            Object lm = c.getSystemService(Context.LOCALE_SERVICE);
                            if (lm != null) AppCompatDelegate$Api33Impl.localeManagerSetApplicationLocales(lm,
                                    AppCompatDelegate$Api24Impl.localeListForLanguageTags(stored));
                        }
                        // The sync is marked done even when no locale manager was found to copy
                        // into.
                        c.getPackageManager().setComponentEnabledSetting(svc,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                // Set on every API level, including those below 33.
                AppCompatDelegate.sIsFrameworkSyncChecked = true;
                break;
            }
            case PROFILE_LATER: {
                LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
                // Runs PROFILE on a thread of its own that ends once idle (core size 0), so this
                // case returns at once.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, queue)
                        .execute(new GatewayActions$Maintenance(c, PROFILE));
                break;
            }
            case PROFILE:
                Encoding.writeProfile(c, new ArchTaskExecutor$$ExternalSyntheticLambda0((byte) 1),
                        Encoding.EMPTY_DIAGNOSTICS, false);
                break;
            case RECIPE_FETCH: {
                RecipeManager manager = CoreHolder.recipes(c);
                DifferentialMotionFlingController$$ExternalSyntheticLambda0 fetcher = manager.fetcher;
                if (fetcher != null) {
                    try {
                        manager.worker.execute(new Processor$$ExternalSyntheticLambda2(manager, fetcher, (byte) 20));
                    } catch (RejectedExecutionException e) {
                        // The worker no longer takes work: nothing to fetch with.
                    }
                }
                break;
            }
            case RESET_DECLINED:
                CoreHolder.failed(c, "pairing-reset file declined on screen");
                break;
            default: {
                String status = GatewayService.status;
                Intent intent = new Intent(c, GatewayService.class);
                // A restart is a stop followed by a fresh foreground start.
                c.stopService(intent);
                c.startForegroundService(intent);
                break;
            }
        }
    }
}
