/*
 * Reports one app launch to the statistics endpoint, running as a Runnable on a worker thread. The
 * query carries the device id and model passed in at construction, plus the version and token
 * constants. On HTTP 200 the response body is logged. Any other status or exception is only logged
 * and never rethrown.
 */
package com.zalvolio.lobby;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 后台发 GET 上报启动信息：只在 HTTP 200 时读取并记录响应，失败只记日志，不影响启动。
class LaunchReporter implements Runnable {
    final LauncherActivity activity;
    final String device;
    final String model;

    LaunchReporter(LauncherActivity activity, String device, String model) {
        this.activity = activity;
        this.device = device;
        this.model = model;
    }

    @Override public void run() {
        HttpURLConnection conn = null;
        try {
            // Each value goes through Uri.encode so that spaces or an ampersand in a value cannot
            // split the query; for example, a model of "Pixel 7" becomes Pixel%207.
            String full = LauncherActivity.STATS_URL
                    + "?device=" + Uri.encode(device)
                    + "&version=" + Uri.encode(LauncherActivity.APP_VERSION)
                    + "&model=" + Uri.encode(model)
                    + "&token=" + Uri.encode(LauncherActivity.STATS_TOKEN);
            URL u = new URL(full);
            conn = (HttpURLConnection) u.openConnection();
            // Six-second limits on connecting and on each read keep a stalled server from holding
            // this thread without end.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "AzusaBA/" + LauncherActivity.APP_VERSION);
            // getResponseCode sends the request; any code other than 200 skips the body and only
            // logs a warning.
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                in.close();
                Log.i("AzusaBA", "上报成功: " + bos.toString("UTF-8"));
            } else {
                Log.w("AzusaBA", "上报返回 HTTP " + code);
            }
        } catch (Throwable t) {
            Log.w("AzusaBA", "上报失败(忽略): " + t);
        } finally {
            // Runs on the success, non-200 and exception paths alike, so the connection is
            // released in each case.
            if (conn != null) conn.disconnect();
        }
    }
}
