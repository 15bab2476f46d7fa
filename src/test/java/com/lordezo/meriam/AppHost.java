package com.lordezo.meriam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

/**
 * The device for the app under Robolectric: the services (ServiceHost), the media server
 * stand-in on the port that the playlists name, and what MediaPlayer and MediaMetadataRetriever
 * report for each data source (duration and tags, read from the audio files themselves).
 */
public class AppHost {

    static final String MEDIA_URL = "http://127.0.0.1:8765";

    final Application app;
    final ServiceHost services;
    final MediaServer mediaServer;

    AppHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        services = new ServiceHost(app);
        mediaServer = new MediaServer(new File("stubs/media"), 8765);
        mediaServer.setStreamFile("music/river.wav");
        mediaServer.setSongTitle("River, live");
        mediaServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's fake MediaStore refuses a file path, as the MediaStore does for apps
        // without legacy storage; this app targets 28, which keeps it, so the fake is left out.
        ShadowContentResolver.registerProviderInternal("media", null);
        // A bundled track is opened as a descriptor into the app's package; the shadows know it by
        // its offset there.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        registerAssets(new File("src/main/assets"));
        for (File file : new File("stubs/media/music").listFiles()) {
            register(DataSource.toDataSource(MEDIA_URL + "/music/" + file.getName()), file);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA_URL + MediaServer.LIVE_PATH),
                new ShadowMediaPlayer.MediaInfo(-1, 0));
    }

    void stop() {
        mediaServer.stop();
    }

    private void registerAssets(File folder) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                registerAssets(file);
            }
            else {
                String path = file.getPath().substring("src/main/assets/".length());
                AssetFileDescriptor asset = app.getAssets().openFd(path);
                register(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), file);
                asset.close();
            }
        }
    }

    /**
     * Reads a WAV file's length from its format and data chunks and its tags from its LIST INFO
     * chunk.
     */
    private static void register(DataSource source, File wav) throws IOException {
        RandomAccessFile in = new RandomAccessFile(wav, "r");
        int byteRate = 1;
        long dataSize = 0;
        in.seek(12);
        while (in.getFilePointer() + 8 <= in.length()) {
            String id = readId(in);
            int size = Integer.reverseBytes(in.readInt());
            long next = in.getFilePointer() + size + (size & 1);
            if (id.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt());
            }
            else if (id.equals("data")) {
                dataSize = size;
            }
            else if (id.equals("LIST") && readId(in).equals("INFO")) {
                while (in.getFilePointer() + 8 <= next) {
                    String tag = readId(in);
                    byte[] value = new byte[Integer.reverseBytes(in.readInt())];
                    in.readFully(value);
                    int key = tag.equals("INAM") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                            : tag.equals("IART") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                            : tag.equals("IPRD") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                            : tag.equals("ICRD") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
                    if (key != -1) {
                        ShadowMediaMetadataRetriever.addMetadata(source, key, new String(value, "UTF-8").trim());
                    }
                }
            }
            in.seek(next);
        }
        in.close();
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) (dataSize * 1000 / byteRate), 0));
    }

    private static String readId(RandomAccessFile in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, "US-ASCII");
    }

    /** The screens that the manifest lists as launchers. */
    List<Class<? extends Activity>> launcherScreens() throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<Class<? extends Activity>> screens = new ArrayList<Class<? extends Activity>>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            screens.add(Class.forName(info.activityInfo.name).asSubclass(Activity.class));
        }
        return screens;
    }

    /** Opens a screen as the launcher does, and lets its services and lookups finish. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        services.runUntilIdle();
        return controller;
    }

    /** The texts that a screen shows, in the order of its views. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    static void screenshot(Activity screen, File png) throws IOException {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
