/*
 * Drives LauncherActivity through Robolectric and checks its screen texts, saved mode, storage
 * permission request, game launch, notice dialog and stats request. Before each test a fresh
 * HttpServer is started on a free local port, and the activity's static NOTICE_URL, STATS_URL and
 * STATS_TOKEN are set again. The handlers record what each request carried into blocking queues,
 * which tests poll with timeouts because the activity fetches off the main thread. Tests pick the
 * server's next answer by changing the volatile status and body fields before opening the activity
 * or clicking.
 */
package com.zalvolio.lobby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The launcher as Android starts it; a JDK HttpServer on 127.0.0.1 stands in for the notice host and the stats server.
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the server's threads and read on the test thread; poll with a timeout waits for a
     * request that may arrive after open() returns.
     */
    private final BlockingQueue<String> noticeHeaders = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> statsRequests = new LinkedBlockingQueue<>();
    private HttpServer server;
    /**
     * Read on every request, so a test can change the next answer between fetches; volatile makes
     * the test thread's writes visible to the server threads.
     */
    private volatile int noticeStatus = 200, statsStatus = 200;
    private volatile String noticeBody = "served notice";

    @Before public void startServer() throws Exception {
        // Port 0 makes the OS choose a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notice", ex -> {
            // getFirst gives null for a missing header and the queue rejects null, so
            // String.valueOf turns that case into the text "null".
            noticeHeaders.add(String.valueOf(ex.getRequestHeaders().getFirst("Cache-Control")));
            byte[] b = noticeBody.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, so an empty notice goes out as a
            // 200 with no content, which the fallback test relies on.
            ex.sendResponseHeaders(noticeStatus, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.createContext("/stats", ex -> {
            // Query and User-Agent become one string, e.g.
            // "device=a1b2c3&version=5.2.5&model=...&token=tok UA=AzusaBA/5.2.5", matched by
            // prefix and suffix.
            statsRequests.add(ex.getRequestURI().getRawQuery() + " UA=" + ex.getRequestHeaders().getFirst("User-Agent"));
            ex.sendResponseHeaders(statsStatus, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These fields are static and outlive a single test, so they are set anew before every
        // test opens the activity.
        LauncherActivity.NOTICE_URL = base + "/notice";
        LauncherActivity.STATS_URL = "";
        LauncherActivity.STATS_TOKEN = "";
    }

    /**
     * stop(0) closes at once without waiting for exchanges still in progress.
     */
    @After public void stopServer() { server.stop(0); }

    /**
     * setup() runs the activity through create, start and resume, so its startup work, including
     * the first notice fetch, has begun when this returns.
     */
    private LauncherActivity open() { return Robolectric.buildActivity(LauncherActivity.class).setup().get(); }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text starts with prefix, or null.
     */
    private static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    private static TextView find(Activity a, String prefix) { return find(a.getWindow().getDecorView(), prefix); }

    // Waits for the notice thread, then runs the main looper until a dialog other than `previous` shows.
    private static Dialog awaitDialog(Dialog previous) throws Exception {
        // 400 rounds of 25 ms give the background fetch about ten seconds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // getLatestDialog keeps returning an earlier dialog, so it is skipped to wait for the
            // new one.
            if (d != null && d != previous) return d;
            Thread.sleep(25);
        }
        throw new AssertionError("no notice dialog");
    }

    /**
     * Throws if the launcher never wrote the mode file.
     */
    private String modeFile() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "azusa_mode.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test public void opensScreenAndAsksStorageRightsOnce() {
        LauncherActivity a = open();
        assertNotNull(find(a, "AzusaBA"));
        assertNotNull(find(a, "AzusaBA辅助 · v5.2.5"));
        assertNotNull(find(a, "当前：手机端"));
        ViewGroup root = a.findViewById(android.R.id.content);
        assertNotNull(((ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getDrawable());
        // Without storage rights the first open must request them with code 1001.
        assertEquals(1001, shadowOf(a).getLastRequestedPermission().requestCode);

        // Once both rights are granted, a newly opened activity must request nothing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }

    @Test public void choosingPcSavesItAndHoldsOnReopen() throws Exception {
        LauncherActivity a = open();
        find(a, "PC端").performClick();
        // The choice must reach both the private prefs and the mode file, and a new activity must
        // show it again.
        assertEquals("pc", app.getSharedPreferences("azusa", Context.MODE_PRIVATE).getString("mode", null));
        assertEquals("pc", modeFile());
        assertNotNull(find(a, "当前：PC端"));
        assertNotNull(find(open(), "当前：PC端"));
    }

    @Test public void permissionAnswerRewritesModeOnlyForItsCode() throws Exception {
        LauncherActivity a = open();
        File f = new File(app.getFilesDir(), "azusa_mode.txt");
        // A result with code 7 must write nothing; code 1001 writes the current mode, here
        // "phone", even with empty arrays.
        a.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertFalse(f.exists());
        a.onRequestPermissionsResult(1001, new String[0], new int[0]);
        assertEquals("phone", modeFile());
    }

    @Test public void launchesFirstInstalledGameInListedOrder() {
        LauncherActivity a = open();
        find(a, "打开蔚蓝档案").performClick();
        // With no game installed the click only shows a toast.
        assertEquals("未找到蔚蓝档案，请先安装", ShadowToast.getTextOfLatestToast());

        // Each package gets a launcher activity; the started intent must target the nexon package
        // even though both are installed.
        for (String pkg : new String[]{"com.YostarJP.BlueArchive", "com.nexon.bluearchive"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        find(a, "打开蔚蓝档案").performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("com.nexon.bluearchive", started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void noticeCardShowsServedTextInFixedDialog() throws Exception {
        LauncherActivity a = open();
        // Opening shows a notice by itself; it is kept so the clicked notice can be told apart.
        Dialog first = awaitDialog(null);
        // Drops the header from the startup fetch so the poll below sees the click's request.
        noticeHeaders.clear();
        noticeBody = "today's notice";
        find(a, "查看公告").performClick();
        Dialog d = awaitDialog(first);
        assertEquals("no-cache", noticeHeaders.poll(5, TimeUnit.SECONDS));
        View card = d.getWindow().getDecorView();
        assertNotNull(find(card, "公告"));
        assertNotNull(find(card, "today's notice"));
        // The dialog must not be cancelable, so back does not close it; the confirm button is the
        // way out checked below.
        assertFalse(shadowOf(d).isCancelable());

        find(card, "加群").performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/join-group", view.getDataString());
        find(card, "确定").performClick();
        assertFalse(d.isShowing());
    }

    @Test public void noticeFallsBackOnErrorAndEmptyBody() throws Exception {
        // A 500 on the first fetch and an empty 200 body on the second must both show the failure
        // text.
        noticeStatus = 500;
        LauncherActivity a = open();
        Dialog first = awaitDialog(null);
        assertNotNull(find(first.getWindow().getDecorView(), "公告拉取失败"));
        noticeStatus = 200;
        noticeBody = "";
        find(a, "查看公告").performClick();
        assertNotNull(find(awaitDialog(first).getWindow().getDecorView(), "公告拉取失败"));
    }

    @Test public void reportsStartWithDeviceVersionModelAndToken() throws Exception {
        LauncherActivity.STATS_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/stats";
        LauncherActivity.STATS_TOKEN = "tok";
        // The device id sent to the stats server must be this ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        open();
        String req = statsRequests.poll(10, TimeUnit.SECONDS);
        // MODEL goes through Uri.encode as the launcher escapes it; the space before UA separates
        // the query from the appended header.
        assertTrue(req, req.startsWith("device=a1b2c3&version=5.2.5&model=" + android.net.Uri.encode(android.os.Build.MODEL) + "&token=tok "));
        assertTrue(req, req.endsWith("UA=AzusaBA/5.2.5"));
    }

    @Test public void generatedDeviceIdIsKeptAcrossStarts() throws Exception {
        LauncherActivity.STATS_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/stats";
        // A failing stats server must not finish the activity.
        statsStatus = 500;
        // With this ANDROID_ID the device id sent must instead start with "r".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertFalse(open().isFinishing());
        String first = statsRequests.poll(10, TimeUnit.SECONDS);
        assertTrue(first, first.startsWith("device=r"));
        // With ANDROID_ID blanked, the next start must send the same request, so the generated id
        // was stored and reused.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        open();
        assertEquals(first, statsRequests.poll(10, TimeUnit.SECONDS));
    }
}
