/*
 * Base for Robolectric tests of AudioCacheService. Before each test it mounts external storage,
 * records local broadcasts of the AudioCache actions, creates the service and binds to it; after
 * each test it unregisters the recorder and destroys the service and every helper. Tests act
 * through command or direct service calls, then await runs queued started services and idles the
 * main looper until a condition holds or 10 seconds pass. broadcast searches what was recorded.
 */
package com.quabevo.newalbum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs AudioCacheService, bound through its LocalBinder, and plays the system's part: each
 * service that it starts is run in turn, a second intent going to the same instance.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestCase {
    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Kept in arrival order; broadcast picks the last match.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Keyed by component class name, so a later intent for the same class reuses its controller.
     */
    final Map<String, ServiceController<? extends Service>> started = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Shared by command and runStarted, so each startCommand gets a distinct, increasing start id.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ServiceTestCase.this.broadcasts.add(intent);
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void bind() {
        this.app = RuntimeEnvironment.getApplication();
        // Each test starts with storage mounted; a test may change it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "ERROR", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "CANCELLED", "DOWNLOADING", "SAVED"}) {
            filter.addAction("com.quabevo.newalbum.AudioCache.broadcast." + action);
        }
        // Lets broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.recorder, filter);
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a LocalBinder; the cast is unchecked, hence the suppression.
        this.service = ((LocalBinder<AudioCacheService>)this.controller.get().onBind(new Intent())).getService();
    }

    @After
    public void destroy() {
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.recorder);
        this.controller.destroy();
        for (ServiceController<? extends Service> helper : this.started.values()) {
            helper.destroy();
        }
    }

    void command(String action, Intent extras) {
        // The action prefix is added here, so tests pass only its short name.
        this.controller.withIntent(extras.setAction("com.quabevo.newalbum.AudioCache.action." + action)).startCommand(0, ++this.startId);
    }

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> runStarted() throws ClassNotFoundException {
        ServiceController<? extends Service> last = null;
        // Drains the queue of started intents; last ends as the controller for the final intent,
        // or null if the queue was empty.
        for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            last = this.started.get(name);
            if (last == null) {
                // The first intent for a class builds and creates the service with that intent.
                last = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create();
                this.started.put(name, last);
            }
            last.withIntent(intent).startCommand(0, ++this.startId);
        }
        return last;
    }

    // Starts what was started, then waits, running the main looper, until done holds.
    void await(Callable<Boolean> done) throws Exception {
        // Checks at least once, then every 5 ms, until 10 seconds pass.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            this.runStarted();
            // Runs main-looper work posted from background threads, such as broadcast delivery,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    void awaitBroadcast(final String action) throws Exception {
        this.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ServiceTestCase.this.broadcast(action) != null;
            }
        });
    }

    // The last AudioCache broadcast of the action, or null.
    Intent broadcast(String action) {
        Intent found = null;
        for (Intent intent : this.broadcasts) {
            if (intent.getAction().equals("com.quabevo.newalbum.AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }
}
