/*
 * Builds the launcher screen in code and links three flows. A launch report is sent from a worker
 * thread. A notice is fetched on another worker thread and shown in a dialog on the main thread. A
 * run mode is saved by chooseMode to prefs and several files and read back only through loadMode,
 * which falls back to phone; refreshModeUi then uses it to highlight one of the two cards.
 * Launching tries a fixed list of packages in order and opens the first one that has a launch
 * intent.
 */
package com.zalvolio.lobby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.robv.android.xposed.XSharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * 启动器界面：选择运行模式、查看公告、启动游戏。
 */
public class LauncherActivity extends Activity {

    /**
     * Shown in the subtitle and also sent by LaunchReporter in both the query and the User-Agent.
     */
    static final String APP_VERSION = "5.2.5";

    // 统计上报接口地址与令牌（留空）。
    static String STATS_URL   = "";
    /**
     * LaunchReporter reads both fields statically when it builds its request; they are non-final,
     * so they can be assigned before reportLaunch runs.
     */
    static String STATS_TOKEN = "";

    // ===== SharedPreferences 持久化 =====
    static final String PREFS   = "azusa";
    /**
     * deviceId caches its result under this key so later launches report the same id.
     */
    static final String KEY_DEVICE = "device_id";
    // 选择的模式持久化键。值为 "phone"（手机端，默认）或 "pc"（PC端）。
    static final String KEY_MODE = "mode";

    private static final String TARGET_PKG = "com.RoamingStar.BlueArchive";

    // ===== 公告 & QQ群 =====
    static String NOTICE_URL = "https://example.com/notice.txt";
    /**
     * Opened from the notice dialog's join button through an ACTION_VIEW intent.
     */
    private static final String QQ_GROUP_URL = "https://example.com/join-group";

    // ===== 模式取值（手机端 / PC端）=====
    private static final String MODE_PHONE = "phone";
    private static final String MODE_PC    = "pc";

    /**
     * These are assigned in onCreate before refreshModeUi first reads them; refreshModeUi must not
     * run before that point.
     */
    private TextView mPc, mPhone, mModeHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("AzusaBA");
        // 保存模式要写外置存储，先申请存储权限。
        requestStoragePermission();
        // reportLaunch calls deviceId here on the main thread, so the prefs read and any write
        // happen now; only the network request moves to the worker thread.
        reportLaunch();

        FrameLayout root = new FrameLayout(this);

        ImageView bg = new ImageView(this);
        try {
            // The drawable is looked up by name at runtime; getIdentifier returns 0 when no app_bg
            // exists, and the background then stays empty.
            int resId = getResources().getIdentifier("app_bg", "drawable", getPackageName());
            if (resId != 0) bg.setImageResource(resId);
        } catch (Throwable ignored) {}
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(bg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View shade = new View(this);
        // Alpha 0x8C is 140 of 255, about 55% black over the background image, which keeps the
        // white text readable.
        shade.setBackgroundColor(Color.argb(0x8C, 0, 0, 0));
        root.addView(shade, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The ScrollView wrapper keeps every card and button reachable on short or landscape
        // screens.
        ScrollView scroll = new ScrollView(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(40), dp(24), dp(32));
        scroll.addView(panel, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView title = new TextView(this);
        title.setText("AzusaBA");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        TextView sub = new TextView(this);
        sub.setText("AzusaBA辅助 · v" + APP_VERSION);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Color strings are #AARRGGBB; D9 is 217 of 255, about 85% opaque white.
        sub.setTextColor(Color.parseColor("#D9FFFFFF"));
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(6), 0, dp(34));
        panel.addView(sub);

        // ---- 模式选择区（手机端 / PC端 二选一）----
        TextView modeLabel = new TextView(this);
        modeLabel.setText("运行模式");
        modeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        modeLabel.setTextColor(Color.parseColor("#B3FFFFFF"));
        modeLabel.setPadding(dp(4), 0, 0, dp(10));
        panel.addView(modeLabel);

        mPhone = makeCard("手机端", "按【音量−】键唤起面板");
        mPc    = makeCard("PC端", "进游戏后自动弹出面板");

        LinearLayout modeRow = new LinearLayout(this);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 on both cards splits the row evenly, leaving the 10 dp right
        // margin between them.
        LinearLayout.LayoutParams lpPhone = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lpPhone.rightMargin = dp(10);
        LinearLayout.LayoutParams lpPc = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        modeRow.addView(mPhone, lpPhone);
        modeRow.addView(mPc, lpPc);
        LinearLayout.LayoutParams modeRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        modeRowLp.bottomMargin = dp(8);
        panel.addView(modeRow, modeRowLp);

        mPhone.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { chooseMode(MODE_PHONE); }
        });
        mPc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { chooseMode(MODE_PC); }
        });

        mModeHint = new TextView(this);
        mModeHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mModeHint.setTextColor(Color.parseColor("#A6FFFFFF"));
        mModeHint.setGravity(Gravity.CENTER);
        mModeHint.setPadding(0, dp(4), 0, dp(26));
        panel.addView(mModeHint);

        TextView launch = makePrimary("打开蔚蓝档案");
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        lparam.bottomMargin = dp(14);
        panel.addView(launch, lparam);
        launch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { launchGame(); }
        });

        TextView notice = makeCard("查看公告", "重新拉取并显示当前公告");
        LinearLayout.LayoutParams nparam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nparam.bottomMargin = dp(24);
        panel.addView(notice, nparam);
        notice.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fetchNotice(true); }
        });

        TextView foot = new TextView(this);
        foot.setText("AzusaBA辅助 · 仅供学习研究，请勿倒卖");
        foot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        foot.setTextColor(Color.parseColor("#99FFFFFF"));
        foot.setGravity(Gravity.CENTER);
        panel.addView(foot);

        setContentView(root);
        // This call must come after mPhone, mPc and mModeHint exist; it highlights the card for
        // the saved mode, or phone when nothing is stored.
        refreshModeUi();
        // The notice is fetched and shown on every run of onCreate, including when the activity is
        // recreated.
        fetchNotice(false);
    }

    // 生成/读取设备id：优先 ANDROID_ID，为空或为已知的重复值 9774d56d682e549c
    // 时回退为时间戳+随机（首次生成后固定存 prefs）
    private String deviceId() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String saved = sp.getString(KEY_DEVICE, null);
        // A stored non-empty id wins, so the fallback id below is generated at most once and then
        // reused.
        if (saved != null && saved.length() > 0) return saved;
        String id = "";
        try {
            // Any exception here is swallowed, and the check below then generates an id instead.
            id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {}
        if (id == null || id.length() == 0 || "9774d56d682e549c".equals(id)) {
            // The fallback is "r" plus the hex time in ms plus the hex of a random int; for
            // example, a time of 255 and a random value of -1 give "rff" + "ffffffff" =
            // "rffffffff".
            id = "r" + Long.toHexString(System.currentTimeMillis())
                    + Integer.toHexString(new Random().nextInt());
        }
        // apply writes in the background, but the in-memory prefs already return the new id to
        // later calls in this process.
        sp.edit().putString(KEY_DEVICE, id).apply();
        return id;
    }

    // 后台拉取公告，回到主线程弹出显示
    private void fetchNotice(final boolean showResult) {
        // Each call starts its own thread, so repeated taps on the notice card each run a fetch
        // and each show a dialog.
        new Thread(new Runnable() { @Override public void run() {
            String txt = null;
            HttpURLConnection c = null;
            InputStream in = null;
            try {
                URL u = new URL(NOTICE_URL);
                c = (HttpURLConnection) u.openConnection();
                // Eight-second limits on connecting and on each read bound a stalled request.
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestMethod("GET");
                // 强制不走缓存，确保拿到最新公告。
                c.setUseCaches(false);
                c.setRequestProperty("Cache-Control", "no-cache");
                c.setRequestProperty("User-Agent", "AzusaBA/" + Build.MODEL);
                // Any status other than 200 leaves txt null, so the fallback text below is shown.
                if (c.getResponseCode() == 200) {
                    in = c.getInputStream();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] buf = new byte[2048]; int n;
                    // 最多读取约 16KB
                    while ((n = in.read(buf)) > 0) { if (os.size() >= 16 * 1024) break; os.write(buf, 0, n); }
                    txt = new String(os.toByteArray(), "UTF-8");
                }
            } catch (Throwable ignored) {
            } finally {
                // The stream and the connection are released whether the read succeeded or threw.
                try { if (in != null) in.close(); } catch (Throwable ignored) {}
                if (c != null) c.disconnect();
            }
            // 拉取失败或内容为空时显示兜底文案
            if (txt == null || txt.trim().length() <= 0) {
                txt = "公告拉取失败，请检查网络后点「查看公告」重试。";
            }
            final String fin = txt;
            // The dialog has to be built on the UI thread, so the text is posted to a Handler on
            // the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() { showNotice(fin); }
            });
        }}).start();
    }

    // 公告弹层：白色圆角卡片 + 左下蓝"加群" + 右下粉"确定"，点空白不关闭
    private void showNotice(String text) {
        // The post can arrive after the activity has started finishing; in that case the method
        // returns without building a dialog.
        if (isFinishing()) return;
        // 卡片容器
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(Color.WHITE);
        cbg.setCornerRadius(dp(20));
        card.setBackground(cbg);
        card.setPadding(dp(22), dp(20), dp(22), dp(20));

        TextView head = new TextView(this);
        head.setText("公告");
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        head.setTextColor(Color.parseColor("#1F2430"));
        head.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(head);

        TextView body = new TextView(this);
        body.setText(text);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        body.setTextColor(Color.parseColor("#3A3F4A"));
        body.setLineSpacing(dp(5), 1f);
        body.setPadding(0, dp(14), 0, dp(18));
        // Long text is capped at 360 dp tall and scrolls inside the TextView through
        // ScrollingMovementMethod, rather than stretching the dialog.
        body.setMaxHeight(dp(360));
        body.setMovementMethod(new ScrollingMovementMethod());
        card.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, dp(50), 1);
        lp1.rightMargin = dp(10);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, dp(50), 1);

        // 先创建dlg，按钮的点击回调要用到它（确定=关闭，加群=不关闭）
        final AlertDialog dlg = new AlertDialog.Builder(this).setView(card).create();
        // A transparent window background lets the rounded white card show its own corners instead
        // of the default dialog frame.
        try { if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); } catch (Throwable ignored) {}
        TextView grp = solidButton("加群", "#2F80ED");
        grp.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(QQ_GROUP_URL));
                // NEW_TASK is added before starting the link. Failures, such as no app handling
                // the link, are swallowed, and the dialog stays open either way.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Throwable ignored) {}
        }});
        TextView ok = solidButton("确定", "#FF8AB2");
        ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            try { dlg.dismiss(); } catch (Throwable ignored) {}
        }});
        btnRow.addView(grp, lp1);
        btnRow.addView(ok, lp2);
        card.addView(btnRow);

        dlg.setCancelable(false);            // 点空白不关闭
        dlg.setCanceledOnTouchOutside(false);
        try { dlg.show(); } catch (Throwable ignored) {}
    }

    private void chooseMode(String mode) {
        // Saving first means refreshModeUi, which reads back through loadMode, shows the new
        // choice.
        saveMode(mode);
        refreshModeUi();
    }

    // 把所选模式写到多处供游戏侧读取；各处失败都不抛出，
    // 全部未确认写入时用 Toast 提示并附上出错信息。
    private void saveMode(String mode) {
        // wrotePrivate and wroteFiles are the two success flags; the Toast at the end appears only
        // when both stay false. err gathers the reason from each failed step.
        boolean wrotePrivate = false;
        String err = "";
        // 本应用 prefs，同步提交。
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            // commit is synchronous and returns whether the write succeeded, which sets the first
            // flag.
            wrotePrivate = sp.edit().putString(KEY_MODE, mode).commit();
            if (!wrotePrivate) { err = "prefs提交失败"; }
        } catch (Throwable t) { err = "prefs:" + t; }
        // 用 XSharedPreferences 设为全局可读并重新读取，读回一致也算保存成功。
        try {
            // The prefs file for the named package is read through XSharedPreferences. If the
            // value read back equals mode, this step counts as success even when commit returned
            // false.
            XSharedPreferences xsp = new XSharedPreferences("io.github.example.azusaba", PREFS);
            xsp.makeWorldReadable();
            xsp.reload();
            String got = xsp.getString(KEY_MODE, null);
            if (mode.equals(got)) { wrotePrivate = true; }
        } catch (Throwable t) { err = err + " worldReadable:" + t.getClass().getSimpleName(); }
        // 放宽本应用 data 目录、shared_prefs 目录及 azusa.xml 的访问权限，便于其他进程读取。
        try {
            File prefsDir = new File(getFilesDir().getParentFile(), "shared_prefs");
            // With ownerOnly false, each bit is granted to all users. The execute bit on the
            // directories lets other users traverse down to azusa.xml. The boolean results are
            // ignored.
            prefsDir.setExecutable(true, false);
            prefsDir.setReadable(true, false);
            File parentDir = getFilesDir().getParentFile();
            parentDir.setExecutable(true, false);
            File dst = new File(prefsDir, PREFS + ".xml");
            if (dst.exists()) dst.setReadable(true, false);
        } catch (Throwable ignored) { }
        boolean wroteFiles = false;
        // 写到各游戏包外置存储的 files/azusa_mode.txt，写成且非空即算保存成功。
        String[] gamePkgs = {
                "com.RoamingStar.BlueArchive",
                "com.RoamingStar.BlueArchive.bilibili",
                "com.nexon.bluearchive",
                "com.YostarJP.BlueArchive",
        };
        try {
            for (String pkg : gamePkgs) {
                try {
                    // A fixed /sdcard path under each package's external files directory is used;
                    // mkdirs is tried even for packages that are not installed.
                    File dir = new File("/sdcard/Android/data/" + pkg + "/files");
                    if (!dir.exists()) dir.mkdirs();
                    // If the directory still does not exist after mkdirs, that package is skipped
                    // without adding to err.
                    if (!dir.isDirectory()) continue;
                    File f = new File(dir, "azusa_mode.txt");
                    // Append mode false truncates the file, so it holds only the latest mode, for
                    // example "pc" as two bytes.
                    FileOutputStream fos = new FileOutputStream(f, false);
                    try { fos.write(mode.getBytes("UTF-8")); } finally { fos.close(); }
                    try { f.setReadable(true, false); } catch (Throwable ignored) { }
                    // One non-empty file for any package is enough to set wroteFiles.
                    if (f.exists() && f.length() > 0) wroteFiles = true;
                } catch (Throwable t) { err = err + " " + pkg + ":" + t.getClass().getSimpleName(); }
            }
        } catch (Throwable ignored) { }
        // 另存一份到 /sdcard/Azusa/mode.txt
        try {
            // Neither this copy nor the private files copy below affects either success flag, so
            // their failures never reach the Toast.
            File sdcardDir = new File("/sdcard/Azusa");
            if (!sdcardDir.exists()) sdcardDir.mkdirs();
            File modeFile = new File(sdcardDir, "mode.txt");
            FileOutputStream fos = new FileOutputStream(modeFile, false);
            try { fos.write(mode.getBytes("UTF-8")); } finally { fos.close(); }
        } catch (Throwable ignored) { }
        // 本应用私有 files 目录下再存一份
        try {
            FileOutputStream fos = new FileOutputStream(new File(getFilesDir(), "azusa_mode.txt"));
            try { fos.write(mode.getBytes("UTF-8")); } finally { fos.close(); }
        } catch (Throwable ignored) { }

        // When both paths fail, err holds each step's message joined by spaces, and the Toast
        // shows it for the long duration.
        if (!wrotePrivate && !wroteFiles) {
            Toast.makeText(this, "模式保存失败（" + err + "）\n游戏可能读不到选择", Toast.LENGTH_LONG).show();
        }
    }

    // Android 6+ 的运行时存储权限。已授权则不做任何事；未授权弹一次系统框。
    // 授权结果走 onRequestPermissionsResult。任何失败都不抛出。
    private void requestStoragePermission() {
        try {
            // Below API 23, storage permission is granted at install time, so there is nothing to
            // request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            // Only WRITE is checked, while READ and WRITE are requested together.
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) return;
            // 1001 is the request code that onRequestPermissionsResult matches.
            requestPermissions(new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1001);
        } catch (Throwable ignored) { }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not inspected; the current mode is written again so the file copies are
        // retried after the user's answer.
        if (requestCode == 1001) {
            // 无论是否授权，都把当前（prefs 中的或默认的）模式重新写一遍。
            saveMode(loadMode());
            refreshModeUi();
        }
    }

    private String loadMode() {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            // Defaults to phone when the key is absent; an empty stored string also falls through
            // to phone below.
            String m = sp.getString(KEY_MODE, MODE_PHONE);
            if (m != null && m.length() > 0) return m;
        } catch (Throwable ignored) {}
        return MODE_PHONE;
    }

    private void refreshModeUi() {
        // Any value other than exactly "pc", including an unknown one, shows the phone card as
        // selected.
        boolean isPc = MODE_PC.equals(loadMode());
        mPhone.setBackground(cardBg(!isPc));
        mPc.setBackground(cardBg(isPc));
        mPhone.setTextColor(isPc ? Color.parseColor("#B3FFFFFF") : Color.WHITE);
        mPc.setTextColor(isPc ? Color.WHITE : Color.parseColor("#B3FFFFFF"));
        mModeHint.setText(isPc
                ? "当前：PC端 —— 进游戏后自动弹出面板"
                : "当前：手机端 —— 按【音量−】键唤起面板");
    }

    private void launchGame() {
        // 依次尝试各版本的包名，启动第一个已安装的。
        String[] candidates = {
                "com.RoamingStar.BlueArchive",
                "com.RoamingStar.BlueArchive.bilibili",
                "com.nexon.bluearchive",
                "com.YostarJP.BlueArchive",
        };
        // List order sets priority: when several packages are installed, the earliest one listed
        // is launched.
        for (String pkg : candidates) {
            try {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and the loop moves on to the next candidate.
                Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    return;
                }
            } catch (Throwable ignored) {}
        }
        // Reached only when no candidate yields an intent, or every start attempt threw.
        Toast.makeText(this, "未找到蔚蓝档案，请先安装", Toast.LENGTH_LONG).show();
    }

    // ===== UI 构件 =====
    private TextView makeCard(String title, String desc) {
        TextView t = new TextView(this);
        // Title and description share one TextView, split by a newline; for the mode cards,
        // refreshModeUi later replaces this background.
        t.setText(title + "\n" + desc);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(dp(4), 1f);
        t.setPadding(dp(12), dp(16), dp(12), dp(16));
        t.setBackground(cardBg(false));
        return t;
    }
    private TextView makePrimary(String text) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        b.setTextColor(Color.WHITE);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(16));
        g.setColor(Color.parseColor("#E62F80ED"));
        b.setBackground(g);
        return b;
    }
    private TextView solidButton(String text, String colorHex) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTextColor(Color.WHITE);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(14));
        g.setColor(Color.parseColor(colorHex));
        b.setBackground(g);
        return b;
    }
    /**
     * Selected cards get a blue fill at CC (80% opaque) and a 2 dp solid blue border. Unselected
     * cards get a black fill at 66 (40%) and a 1 dp white border at 4D (30%).
     */
    private GradientDrawable cardBg(boolean selected) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(16));
        g.setColor(Color.parseColor(selected ? "#CC2F80ED" : "#66000000"));
        g.setStroke(dp(selected ? 2 : 1),
                Color.parseColor(selected ? "#FF2F80ED" : "#4DFFFFFF"));
        return g;
    }

    private int dp(int v) {
        // Converts dp to pixels using the display density and truncates; at a density of 2.75,
        // dp(10) = (int) 27.5 = 27 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    // ===== 启动统计上报 =====
    // 后台线程用 LaunchReporter 上报设备id、版本与机型。
    private void reportLaunch() {
        // deviceId runs on the calling thread before the worker starts, so the Runnable receives a
        // finished id together with the model.
        new Thread(new LaunchReporter(this, deviceId(), Build.MODEL)).start();
    }
}
