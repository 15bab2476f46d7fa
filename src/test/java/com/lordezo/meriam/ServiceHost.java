package com.lordezo.meriam;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.LockSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric, where startService and
 * bindService are only recorded. It creates each service that the manifest declares, so that
 * each bindService with the app's START actions is answered with that service's own binder, hands each started intent
 * (foreground starts and PendingIntent sends included) to onStartCommand of the service, runs
 * AsyncTask work and idles the loopers until nothing is left. Robolectric records a bindService
 * intent among the started ones too, so it also reaches onStartCommand: bind with an action that
 * the service takes as a no-op start (such as AudioCacheService's START).
 */
public class ServiceHost
{
    private static final long TIMEOUT_MILLIS = 30000;

    private static final String[] BIND_ACTIONS = {"com.lordezo.meriam.audio.action.START",
        "com.lordezo.meriam.AudioCache.action.START"};

    private final Application app;

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

    private final Map<String, Integer> startIds = new HashMap<String, Integer>();

    /*
     * Runs AsyncTask work on a background thread when runUntilIdle asks for it.
     */
    private final PausedExecutorService asyncTasks = new PausedExecutorService();

    public ServiceHost(Application app)
    {
        this.app = app;

        // A new host is a new process: the support library's LocalBroadcastManager is a static
        // that would keep the receivers of services from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

        ShadowPausedAsyncTask.overrideExecutor(this.asyncTasks);

        // A declared class that is missing fails only when it is started, as on a device.
        for (ServiceInfo info : shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).services)
        {
            Optional<Class<?>> cls = ReflectionHelpers.attemptLoadClass(getClass().getClassLoader(), info.name);
            if (cls.isPresent())
                create(cls.get().asSubclass(Service.class));
        }
    }

    /**
     * The running instance of cls, or null.
     */
    public <T extends Service> T service(Class<T> cls)
    {
        ServiceController<? extends Service> controller = this.services.get(cls.getName());
        if (controller == null)
            return(null);

        return(cls.cast(controller.get()));
    }

    /**
     * Hands every started intent, and those that the services start meanwhile, to its service,
     * without running the loopers.
     */
    public void deliverStarted()
    {
        Intent intent;
        while ((intent = shadowOf(this.app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = this.services.get(name);
            if (controller == null)
                controller = create(ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class));

            int startId = this.startIds.containsKey(name) ? this.startIds.get(name) + 1 : 1;
            this.startIds.put(name, startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
    }

    /**
     * Delivers started intents, runs AsyncTask work, runs the main looper and waits for the
     * background loopers, until a round finds nothing to do.
     */
    public void runUntilIdle()
    {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        boolean busy = true;
        while (busy)
        {
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("The services are still busy after " + TIMEOUT_MILLIS + " ms");

            busy = shadowOf(this.app).peekNextStartedService() != null;
            deliverStarted();

            busy |= this.asyncTasks.runAll() > 0;

            // The background loopers first: one that is idle has already posted its results to
            // the main looper.
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                ShadowLooper shadowLooper = shadowOf(looper);
                if (looper != Looper.getMainLooper() && !shadowLooper.isIdle())
                {
                    busy = true;
                    LockSupport.parkNanos(5000000);
                }
            }

            if (!shadowOf(Looper.getMainLooper()).isIdle())
            {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private <T extends Service> ServiceController<T> create(Class<T> cls)
    {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        this.services.put(cls.getName(), controller);

        // Robolectric matches a bind by the intent's action and component, so each service
        // answers the bind actions that the app uses with its own binder.
        for (String action : BIND_ACTIONS)
        {
            Intent bind = new Intent(action, null, this.app, cls);
            IBinder binder = controller.get().onBind(bind);
            if (binder != null)
                shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        }

        return(controller);
    }
}
