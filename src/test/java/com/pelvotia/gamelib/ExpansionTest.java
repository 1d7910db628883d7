/*
 * Tests the expansion-file (OBB) build and the way the game reads files, wallpapers and video from
 * the assets or from the zip. obb() writes a zip of stored entries into the app's OBB folder under
 * the name the launcher expects. A test then sets mExtFileSize to match or miss that file's length
 * and follows the launcher into ExtensionDownloader. read() reads a byte range from a descriptor,
 * the way the game does, so the tests can check which source answered. The @After method finishes
 * g, so each test has to create a harness.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
    /**
     * Payloads for the zip entries. SKY differs from the wallpaper asset, so a test can tell
     * whether a wallpaper came from the zip or from the assets.
     */
    static final byte[] SKY = "sky from the zip".getBytes(), VIDEO = "intro video".getBytes(), DATA = "data".getBytes();
    final Context app = RuntimeEnvironment.getApplication();
    GameHarness g;

    @After
    public void finish() {
        g.finish();
    }

    /** Writes main.<version>.<package>.obb with stored entries. */
    File obb() throws IOException {
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage: without it there is no OBB folder
        // The name is main.<mExtFileVersion>.com.pelvotia.gamelib.obb in the app's OBB folder.
        File f = new File(app.getObbDir(), "main." + GameActivity.mExtFileVersion + ".com.pelvotia.gamelib.obb");
        String[] names = {"music/theme.wav", "wallpapers/sky.jpg", "intro.mp4", "data.bin"};
        // The theme entry copies the asset's bytes, so a player fed from the zip gets real audio
        // data.
        byte[][] data = {asset("music/theme.wav"), SKY, VIDEO, DATA};
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < names.length; i++) {
                ZipEntry e = new ZipEntry(names[i]);
                CRC32 crc = new CRC32();
                crc.update(data[i]);
                // Stored entries keep their bytes uncompressed at a fixed offset, which is what
                // lets a descriptor plus offset and length read them. ZipOutputStream rejects a
                // STORED entry unless size and CRC are set before putNextEntry.
                e.setMethod(ZipEntry.STORED);
                e.setSize(data[i].length);
                e.setCrc(crc.getValue());
                z.putNextEntry(e);
                z.write(data[i]);
            }
        }
        return f;
    }

    byte[] asset(String name) throws IOException {
        return app.getAssets().open(name).readAllBytes();
    }

    /** What the game does with a descriptor: reads length bytes at the offset. */
    static byte[] read(FileDescriptor fd, long offset, long length) throws IOException {
        // The cast to int is enough for the few bytes these entries hold.
        ByteBuffer b = ByteBuffer.allocate((int) length);
        // A positional read at the entry's offset within the whole file the descriptor refers to.
        new FileInputStream(fd).getChannel().read(b, offset);
        return b.array();
    }

    /**
     * An expansion-file build. Creating the launcher idles the main looper, where the cold start runs
     * branding: a task posted first turns the files on after initVariables gave the launcher's values.
     */
    void expansionBuild() {
        new Handler(Looper.getMainLooper()).post(() -> GameActivity.USE_EXTENSION_FILES = true);
        g = new GameHarness();
    }

    GGEGLSurfaceView.GLThread start() {
        // A build without expansion files, brought as far as a surface and its size.
        g = new GameHarness();
        g.startWithSurface();
        return GameActivity.g_GLThread;
    }

    Intent next() {
        // Polls up to 100 idles, each with a 10 ms sleep, because the launcher may start the next
        // activity only after posted work runs.
        for (int i = 0; i < 100; i++) {
            Intent n = shadowOf(g.activity).getNextStartedActivity();
            if (n != null) return n;
            GameHarness.idle();
        }
        throw new AssertionError("no activity started");
    }

    @Test
    public void expansionFilePresentOpensTheZipAndTheGameReadsFromIt() throws Exception {
        expansionBuild();
        // Matching the file's real length makes the launcher accept the OBB.
        GameActivity.mExtFileSize = obb().length();
        Intent i = next();
        assertEquals(ExtensionDownloader.class.getName(), i.getComponent().getClassName());
        // With the file present, the downloader finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(ExtensionDownloader.class, i).setup().get().isFinishing());
        assertNotNull(GameActivity.mMainExpansionFile);
        // Cycles the launcher as if the user came back from the downloader; the game then starts
        // with the zip open.
        g.controller.pause().stop().start().resume();
        g.startWithSurface();
        GGEGLSurfaceView.GLThread t = GameActivity.g_GLThread;

        GGEGLSurfaceView.GLThread.GGEAndroidFile f = t.openAndroidFile("data.bin");
        assertArrayEquals(DATA, read(f.fd, f.nStartOffset, f.nLength));

        // Gives every data source a 10000 ms duration so the shadow player can prepare the
        // zip-backed descriptor.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        t.androidCreateMediaPlayer().play(0, "res/music/theme.m4a", false);
        // The game asked for res/music/theme.m4a, and the zip lookup was for music/theme.wav; no
        // BLAM_DEBUG line was logged.
        assertTrue(GameHarness.logs("ZipResourceFile").contains("getAssetFileDescriptor music/theme.wav"));
        assertEquals(0, GameHarness.logs("BLAM_DEBUG").size());

        // In the expansion build the wallpaper bytes come from the zip, so they equal SKY, not the
        // asset.
        assertTrue(t.androidSaveWallPaper("sky.jpg"));
        assertArrayEquals(SKY, Files.readAllBytes(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sky.jpg").toPath()));

        // The video provider serves intro.mp4 from the zip as an offset and length within the OBB
        // file.
        AssetFileDescriptor a = g.activity.getContentResolver().openAssetFileDescriptor(
                Uri.parse("content://com.pelvotia.gamelib.provider.VideoProvider/intro.mp4"), "r");
        assertArrayEquals(VIDEO, read(a.getFileDescriptor(), a.getStartOffset(), a.getLength()));
    }

    @Test
    public void expansionFileOfAnotherSizeShowsTheRefusalAndCancelClosesTheGame() throws Exception {
        expansionBuild();
        // One byte off the real length is enough to reject the file.
        GameActivity.mExtFileSize = obb().length() + 1;
        ExtensionDownloader d = Robolectric.buildActivity(ExtensionDownloader.class, next()).setup().get();
        GameHarness.idle();
        assertNull(GameActivity.mMainExpansionFile);
        // The mismatch shows the unlicensed state text, and mMainExpansionFile stays null.
        assertEquals(d.getString(R.string.state_failed_unlicensed), ((TextView) d.findViewById(R.id.statusText)).getText().toString());
        d.findViewById(R.id.cancelButton).performClick();
        // Cancel marks a forced close; the launcher then finishes itself on its next resume.
        assertTrue(GameActivity.FORCED_CLOSE);
        assertTrue(d.isFinishing());
        g.controller.pause().resume();
        assertTrue(g.activity.isFinishing());
    }

    @Test
    public void saveWallpaperCopiesTheAssetToPictures() throws Exception {
        GGEGLSurfaceView.GLThread t = start();
        // The name is matched without case, and the copy is written as sky.jpg from
        // wallpapers/sky.jpg.
        assertTrue(t.androidSaveWallPaper("Sky.JPG"));
        assertArrayEquals(asset("wallpapers/sky.jpg"), Files.readAllBytes(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sky.jpg").toPath()));
        // A missing file and a null name both return false instead of throwing.
        assertFalse(t.androidSaveWallPaper("missing.jpg"));
        assertFalse(t.androidSaveWallPaper(null));
    }

    @Test
    public void showWallpaperKeepsTheGameRunningAndATapClosesIt() {
        GGEGLSurfaceView.GLThread t = start();
        GameHarness.awaitGame("run");
        t.androidShowWallPaper("sky.jpg");
        Intent i = next();
        // The viewer gets the asset path under wallpapers/.
        assertEquals("wallpapers/sky.jpg", i.getStringExtra("imageName"));
        g.controller.pause();
        g.controller.windowFocusChanged(false);
        // While the viewer shows, neither the launcher's pause nor its focus loss reaches the game
        // as onPause.
        assertFalse(GameHarness.game().contains("onPause"));
        ImageViewer v = Robolectric.buildActivity(ImageViewer.class, i).setup().get();
        // The viewer's only content child is the image view.
        ImageView image = (ImageView) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(image.getDrawable());
        assertTrue(g.activity.isImageViewerShow());
        // A tap on the image closes the viewer and clears the launcher's viewer flag.
        image.performClick();
        assertTrue(v.isFinishing());
        assertFalse(g.activity.isImageViewerShow());
        g.controller.resume();
    }

    @Test
    public void openAndroidFileReadsAssetsAndAnEntryAbsentFromTheZipGivesNull() throws Exception {
        GGEGLSurfaceView.GLThread t = start();
        GGEGLSurfaceView.GLThread.GGEAndroidFile f = t.openAndroidFile("music/theme.wav");
        assertArrayEquals(asset("music/theme.wav"), read(f.fd, f.nStartOffset, f.nLength));
        assertNull(t.openAndroidFile("music/none.wav"));
        // Switches to the zip path after startup, so the second lookup goes through the
        // ZipResourceFile for an entry it lacks.
        GameActivity.USE_EXTENSION_FILES = true;
        GameActivity.mMainExpansionFile = new ZipResourceFile(obb().getPath());
        assertNull(t.openAndroidFile("music/none.wav"));
    }
}
