/*
 * Lets tests block until started IntentServices have fully run. start and finish handle one
 * intent, runAll drains the application's queue of started services, and idleMainUntil polls the
 * main looper between short sleeps.
 */
package com.prilato.OneDirection.popularsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the IntentServices that the code under test starts: a started intent
 * goes to a new instance through onStartCommand, the instance's worker thread handles it, and the
 * instance is destroyed once it has stopped itself. The main looper runs the broadcasts meanwhile.
 */
final class StartedServices {
    private StartedServices() {
    }

    static void idleMainUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds plus idling, before failing.
        for (int i = 0; i < 500; i++) {
            // Idling first delivers anything the worker thread posted before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @SuppressWarnings("unchecked")
    static ServiceController<IntentService> start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's explicit component, so an intent without one throws
        // here.
        Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
        // Start id 1 is the id finish waits for.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    static IntentService finish(ServiceController<IntentService> controller) throws InterruptedException {
        IntentService service = controller.get();
        // An IntentService stops itself with the id of its last start once its queue is empty.
        idleMainUntil(() -> shadowOf(service).getStopSelfId() == 1);
        controller.destroy();
        // Idling again delivers messages posted while the service was destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    // runs the started IntentServices, and those they start in turn, until none is left
    static List<IntentService> runAll() throws Exception {
        List<IntentService> services = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each pass rereads the queue, so services started by finished ones run too. Intents for
        // other services are taken off the queue and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (IntentService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName())))
                services.add(finish(start(intent)));
        return services;
    }
}
