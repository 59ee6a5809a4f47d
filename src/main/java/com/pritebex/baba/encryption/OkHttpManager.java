/*
 * Provides blocking HTTP helpers built on OkHttp, reached through one shared instance. Each call
 * builds a fresh client with fixed timeouts and sends the request synchronously, so the calling
 * thread waits until the response arrives. On a 2xx status the optional callback receives the raw
 * Response, and the body is then returned as text. On other statuses the callback gets an
 * Exception carrying the reason phrase and the response is closed. After that, postSubmitString
 * throws, while the byte, GET and file methods return null.
 */
package com.pritebex.baba.encryption;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp util class 网络请求实例类
 */
public class OkHttpManager {
    //请求超时时间
    private final int CONNECT_TIMEOUT = 6 * 1000;
    //读取超时时间
    private final int READ_TIMEOUT = 100;
    //写入超时时间
    private final int WRITE_TIMEOUT = 60;

    /**
     * Media type for postSubmitString bodies; its utf-8 charset tells OkHttp how to encode the
     * String into bytes.
     */
    private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    //byte[] 数据
    private final MediaType byteDatas = MediaType.parse("application/octet-stream");

    // 构造函数私有化，此类不能被实例化
    private OkHttpManager() {
    }

    //用于获取OkHttpManager对象实例，通过静态内部类ManagerHolder（外部类加载了，但是内部类却没有）采用懒加载的方式
    public static OkHttpManager getOkHttpManager() {
        // The JVM initializes ManagerHolder only on its first access here, so the instance is
        // created lazily and exactly once, and class initialization makes that thread-safe.
        return ManagerHolder.okHttpManager;
    }

    //获取OkHttpClient实例
    private OkHttpClient getOkHttpClient() {
        // A new client is built per request, so calls share no connection pool. The connect
        // timeout is in milliseconds (6000 ms = 6 s), while read and write are in seconds (100 s
        // and 60 s), as set by the TimeUnit next to each.
        return new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * 提交String数据的post请求
     *
     * @param submitDatas 提交的String数据
     * @param url         提交地址
     */
    public String postSubmitString(String submitDatas, String url, final HttpRequestCallBack httpRequestCallBack) throws Exception {
        //获取OkHttpClient实例
        OkHttpClient httpClient = getOkHttpClient();
        //指定String数据
        RequestBody body = RequestBody.create(JSON, submitDatas);
        // Request.Builder.url throws IllegalArgumentException if the string is not a valid http or
        // https URL, before any network work.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        //执行请求操作
        Response response = httpClient.newCall(request).execute();
        //根据请求返回的状态进行操作
        Log.e("TAGS", "url:" + url);
        // isSuccessful is true only for status codes 200 to 299.
        if (response.isSuccessful()) {
            //请求成功
            Log.e("TAGS", "post Successful");
            // The callback runs before the body is read below, and it receives the same Response
            // whose body is then returned.
            if (httpRequestCallBack != null)
                httpRequestCallBack.onSuccess(response);
            // string() reads the whole body into memory and closes the response.
            return response.body().string();
        } else {
            if (httpRequestCallBack != null)
                httpRequestCallBack.onFailure(new Exception(response.message()));
            response.close();
        }
        // Reached only for non-2xx statuses; a 404 would give a message such as "Not
        // Found&code:404".
        throw new Exception(response.message() + "&code:" + response.code());
    }

    /**
     * 提交byte类型数组的post请求
     *
     * @param submitByteData 提交的byte类型数据
     * @param url            提交地址
     */
    public String postSubmitBytes(byte[] submitByteData, String url, final HttpRequestCallBack httpRequestCallBack) throws IOException {
        //获取OkHttpClient实例
        OkHttpClient httpClient = getOkHttpClient();
        //指定的byte数据
        RequestBody body = RequestBody.create(byteDatas, submitByteData);
        // Same flow as postSubmitString, but the raw bytes are sent as application/octet-stream.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        //执行请求操作
        Response response = httpClient.newCall(request).execute();
        //根据请求返回的状态进行操作
        if (response.isSuccessful()) {
            //请求成功
            if (httpRequestCallBack != null)
                httpRequestCallBack.onSuccess(response);
            return response.body().string();
        } else {
            if (httpRequestCallBack != null) {
                httpRequestCallBack.onFailure(new Exception(response.message()));
            }
            response.close();
        }
        // Callers must treat null as the failure result here, since this method does not throw on
        // a non-2xx status.
        return null;
    }

    /**
     * 以String类型get提交到指定url地址，返回响应结果
     *
     * @param submitRequestData  提交的数据
     * @param requestDataKeyName 对应请求参数的key
     */
    public String getSubmitString(String submitRequestData, String requestDataKeyName, String url, final HttpRequestCallBack httpRequestCallBack) throws Exception {
        //获取OkHttpClient实例
        OkHttpClient httpClient = getOkHttpClient();
        String requestUrl = url;

        // Unless both key and data are given, the url is used unchanged. Otherwise "?" is appended,
        // so the url must not already hold a query.
        if (requestDataKeyName != null && submitRequestData != null) {
            // Example: key "q" with data "a b" gives url + "?q=a+b", because URLEncoder encodes a
            // space as "+".
            requestUrl = url + "?" + requestDataKeyName + "=" + URLEncoder.encode(submitRequestData, "UTF-8");
        }
        Request request = new Request.Builder()
                .url(requestUrl)
                .get()
                .build();
        //执行请求操作
        Response response = httpClient.newCall(request).execute();
        //根据请求返回的状态进行操作
        if (response.isSuccessful()) {
            //请求成功
            if (httpRequestCallBack != null) {
                httpRequestCallBack.onSuccess(response);
            }
            // The callback has already seen the response when the body text is read and returned.
            return response.body().string();
        } else {
            if (httpRequestCallBack != null) {
                httpRequestCallBack.onFailure(new Exception(response.message()));
            }
            response.close();
        }
        return null;
    }

    /**
     * 文件上传的方法，提交的是文件类型数据，在post请求方式下进行的
     */
    public String uploadFile(File file, String url, final HttpRequestCallBack httpRequestCallBack) throws IOException {
        // If the file is null or missing, no request is sent; the callback gets a
        // FileNotFoundException and null is returned.
        if (file != null && file.exists()) {//当所添加的文件存在时不为null，否则跳转到onFailure()
            //获取OkHttpClient实例
            OkHttpClient httpClient = getOkHttpClient();
            // The file contents are sent as the raw request body typed application/octet-stream,
            // not as a multipart form.
            RequestBody requestBody = RequestBody.create(byteDatas, file);
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            //执行请求操作
            Response response = httpClient.newCall(request).execute();
            //根据请求返回的状态进行操作
            if (response.isSuccessful()) {
                //请求成功
                if (httpRequestCallBack != null) {
                    httpRequestCallBack.onSuccess(response);
                }
                return response.body().string();
            } else {
                if (httpRequestCallBack != null) {
                    httpRequestCallBack.onFailure(new Exception(response.message()));
                }
                response.close();
                // Non-2xx upload: returns null after the callback and close.
                return null;
            }
        }
        if (httpRequestCallBack != null) {
            httpRequestCallBack.onFailure(new FileNotFoundException());
        }
        return null;
    }


    //设计模式中的单例模式，将唯一的实例对象返回出去
    private static class ManagerHolder {
        /**
         * Sole instance, created when ManagerHolder is first initialized.
         */
        private static OkHttpManager okHttpManager = new OkHttpManager();
    }

    /**
     * 网络请求回调接口
     */
    public interface HttpRequestCallBack {
        /**
         * Called on 2xx only, on the thread that made the request, before the manager reads the
         * body.
         */
        void onSuccess(Response response);

        /**
         * For HTTP failures the exception message is the response reason phrase; for a missing
         * file it is a FileNotFoundException with no message.
         */
        void onFailure(Exception e);
    }
}
