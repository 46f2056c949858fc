package com.pp.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pp.sdk.downloader.RPPDBindService;
import com.pp.sdk.stubs.StoreServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The host app's part, as the example and the tests play it under Robolectric: the stand-in
 * store, the SDK's settings file pointing at it, and the system's part of binding the download
 * service.
 */
public final class TestHost {
    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static StoreServer startStore() throws IOException {
        return new StoreServer(new File("stubs")).start();
    }

    /** Writes SdkConfig's settings file so every host the SDK asks for is the stand-in. */
    public static void pointSdkAt(StoreServer store) throws IOException {
        Properties properties = new Properties();
        for (String key : new String[] {"host_common_api", "host_config_list", "host_log_upload",
                "sdk_log_api_host"}) {
            properties.setProperty(key, store.host());
        }
        properties.setProperty("sdk_web_host", store.baseUrl() + "portal/");
        FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), "sdk_config.properties"));
        properties.store(out, "host settings");
        out.close();
    }

    /** The system's part of bindService: create the download service and hand out its binder. */
    public static RPPDBindService bindDownloadService() {
        RPPDBindService service = Robolectric.setupService(RPPDBindService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), RPPDBindService.class),
                service.onBind(new Intent(app(), RPPDBindService.class)));
        return service;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
