// Stand-in for afinal's FinalHttp (afinal isn't served): download fetches a url over HTTP into a file
// off the main thread and reports to the callback on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Unlike afinal, whose download returns an HttpHandler that can stop the transfer, this stub
     * returns nothing, so a started download can't be cancelled.
     */
    public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file = new File(target);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    final int code = connection.getResponseCode();
                    if (code >= 300) {
                        final String message = connection.getResponseMessage();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(new IOException(code + " " + message), code, message);
                            }
                        });
                        return;
                    }
                    final long count = connection.getContentLengthLong();
                    long current = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            current += read;
                            final long loaded = current;
                            // A progress report is posted after every buffer read, whereas afinal
                            // throttles onLoading by the callback's progress setting and rate.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    callBack.onLoading(count < 0 ? loaded : count, loaded);
                                }
                            });
                        }
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(file);
                        }
                    });
                } catch (final IOException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e, 0, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    private void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
