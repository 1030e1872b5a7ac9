package com.prilato.OneDirection.popularsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for an audio screen: the launcher starts it, binding gives it the player
 * and the download cache, the services it starts run (IntentServices on their worker thread, the
 * player's and the cache's commands on the bound instances), and the media player knows every
 * track (a minute long; an asset is known by the name "asset").
 */
final class AudioScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    final List<Intent> started = new ArrayList<>();

    AudioScreenHost() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    <T extends Activity> T launch(Class<T> screen) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller.get();
    }

    // runs the started services, and those they start in turn, until none is left; the host lists
    // the intents of binds among them too (the player's START and the cache's bare intent)
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction() == null || intent.getAction().equals(AudioService.ACTION_START))
                continue;
            started.add(intent);
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class)
                player.onStartCommand(intent, 0, 1);
            else if (type == AudioCacheService.class)
                cache.onStartCommand(intent, 0, 1);
            else if (IntentService.class.isAssignableFrom(type))
                StartedServices.finish(StartedServices.start(intent));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
