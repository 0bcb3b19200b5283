package com.galbenia.song.kpop.icecream;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, and no more: it starts the
 * service of each intent that the app starts (Robolectric only records them), runs the main looper
 * until the work is done, destroys a service that stopped itself, and records every local broadcast
 * that the app sends.
 */
public class Host {

    static final String PACKAGE = "com.galbenia.song.kpop.icecream";

    // The app's local broadcasts: each sender's prefix with each name.
    private static final String[] SENDERS = {
        "AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater",
        "Audioplayer_1598655198_76cd97ecca.PlaylistManager"
    };
    private static final String[] NAMES = {
        "STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "ERROR",
        "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
        "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"
    };

    final Application app = RuntimeEnvironment.getApplication();

    final List<Intent> broadcasts = new ArrayList<Intent>();

    // When set, each broadcast is printed as it arrives.
    PrintStream log;

    private final Map<String, Service> services = new HashMap<String, Service>();

    private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();

    private int startId;

    /**
     * A new host is a new process: nothing static is carried over from an earlier one.
     */
    public Host() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;

        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        for (String sender : SENDERS) {
            for (String name : NAMES)
                filter.addAction(PACKAGE + "." + sender + ".broadcast." + name);
        }

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);

                    if (log != null)
                        log.println(describe(intent));
                }
            }, filter);
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());

        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }

        return (T) service;
    }

    /**
     * Starts the intent's service with it, as startService asks Android to.
     */
    void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);

        Service service = service(serviceClass);

        lastStartIds.put(service, ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    /**
     * Runs until no service start is waiting, no looper has work and nothing has happened for a
     * while, or a minute has passed.
     */
    void run() throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        int quiet = 0;

        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            Intent next = shadowOf(app).getNextStartedService();

            if (next != null) {
                start(next);
                quiet = 0;
            }
            else if (!shadowMainLooper().isIdle()) {
                shadowMainLooper().idle();
                quiet = 0;
            }
            else {
                quiet = (busyLooper() ? 0 : quiet + 1);

                if (quiet > 0)
                    destroyStopped();

                Thread.sleep(10);
            }
        }
    }

    /**
     * Destroys each service that stopped itself, with stopSelf() or with the id of its last start,
     * as Android does once its work is done; the next intent for it creates a new instance.
     */
    private void destroyStopped() {
        for (Iterator<Service> i = services.values().iterator(); i.hasNext();) {
            Service service = i.next();
            ShadowService shadow = shadowOf(service);

            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(service))) {
                service.onDestroy();
                i.remove();
            }
        }
    }

    private static boolean busyLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle())
                return true;
        }

        return false;
    }

    /**
     * The actions of the broadcasts so far, less the package prefix.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<String>();

        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(PACKAGE.length() + 1));

        return actions;
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction().substring(PACKAGE.length() + 1));

        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet())
                text.append(' ').append(key.replace(PACKAGE + ".", "")).append('=').append(intent.getExtras().get(key));
        }

        return text.toString();
    }
}
