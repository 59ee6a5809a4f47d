/*
 * Extracts a zip from the app's assets into a directory on device storage. It keeps per-file MD5
 * hashes in SharedPreferences so that a later call can reuse that directory instead of extracting
 * again. unzipResourceFile loads the saved record and hashes the files that ZipMD5Entity lists for
 * the chosen offline type. If any file is missing or differs, it deletes the directory and calls
 * unzipFile, which checks free space, runs unzip and then saves fresh hashes. The whole record
 * lives under one key in a preferences file named after this class.
 */
package com.xs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.constraint.OffLineSourceEnum;
import com.constraint.ZipMD5Entity;
import com.xs.utils.AiUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class ZipMD5Manager {

    private static final String TAG = "ZipMD5Manager";
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    public static final String SP_SSOUND_SDK = "ssound_sdk";
    private ZipMD5Entity mResourceEntity;
    private DecErrorCallback mDecErrorCallback;
    private OnUnzipError mOnUnzipError;
    private OffLineSourceEnum mOffLineEnum;
    private String mAssetsFileName;
    /**
     * Compared with AiUtil.megabytesAvailable(); below this amount unzipFile skips extraction.
     */
    public static final long SD_AVAILABLE_SIZE = 100L;//Mb

    public ZipMD5Manager(Context context){
        mContext=context;
        // The file name comes from Class.toString(), so it is "class com.xs.ZipMD5Manager", and
        // renaming or moving the class loses the saved record.
        mSharedPreferences = mContext.getSharedPreferences(ZipMD5Manager.class.toString(), Context.MODE_PRIVATE);
    }

    @NonNull
    private ZipMD5Entity getResourceEntity() {
        // Rebuilt from the stored JSON string on every call, with an empty string as the default
        // when nothing has been saved yet.
        return new ZipMD5Entity(mSharedPreferences.getString(SP_SSOUND_SDK, ""));
    }

    /**
     * 解压Assets目录下缓存文件准备离线语测
     *
     * @param assetsFileName assets缓存资源
     * @param offLine 离线资源类型
     * @return 返回需要检查的缓存资源
     */
    public File unzipResourceFile(String assetsFileName, OffLineSourceEnum offLine, DecErrorCallback callback) {
        // A null target path makes the overload below choose the default directory.
        return unzipResourceFile(assetsFileName, null, offLine, callback);
    }
    public File unzipResourceFile(String assetsFileName, String targetPath, OffLineSourceEnum offLine, DecErrorCallback callback) {
        // Stored in fields because checkMD5IsSame and saveResourceMD5 read the offline type from
        // here rather than from a parameter.
        mOffLineEnum=offLine;
        mAssetsFileName = assetsFileName;
        File targetDir;
        // The default directory name is the assets name with its last extension removed, for
        // example "res.zip" becomes "res" and "a.b.zip" becomes "a.b", under external files
        // storage or internal storage as a fallback.
        if (TextUtils.isEmpty(targetPath)) {
            /**
             * 使用默认位置
             */
            targetDir = new File(externalFilesDir(mContext), assetsFileName.replaceAll("\\.[^.]*$", ""));
        } else {
            targetDir = new File(targetPath);
        }

        // This one entity is checked against the files and then handed to unzipFile, which writes
        // the new hashes through it.
        ZipMD5Entity resourceEntity = getResourceEntity();//load local record

        /**
         * 判断是否解压过
         */
        if (resourceEntity.isSaveSuccess) {
            /**
             * 判断资源文件是否可用
             */
            boolean checkResourceIsExist = checkMD5IsSame(targetDir,resourceEntity);
            if (checkResourceIsExist) {
                /**
                 * 存在文件且可用
                 */
                Log.w(TAG, "unzipResourceFile: success");
            } else {
                /**
                 * 资源不完整,删除后重新解压
                 */
                removeDirectory(targetDir);
                // The directory is removed first so that files not in the zip do not survive into
                // the new hash list.
                unzipFile(targetDir, assetsFileName, resourceEntity, callback);
                Log.w(TAG, "unzipResourceFile: success[2]");
            }

        } else {

            /**
             * 首次解压
             */
            unzipFile(targetDir, assetsFileName, resourceEntity, callback);
            Log.w(TAG, "unzipResourceFile: first success");

        }
        // The same directory is returned whether extraction succeeded, failed, or was skipped for
        // low space, so callers learn of failure only through the callbacks.
        return targetDir;
    }

    private void unzipFile(File targetDir, String assetsFileName, ZipMD5Entity zipMD5Entity, DecErrorCallback callback) {


        // On low space only OnUnzipError is told, if set. DecErrorCallback is not called and no
        // hashes are saved; nor are they when extraction fails.
        if (SD_AVAILABLE_SIZE > AiUtil.megabytesAvailable()) {
            if (mOnUnzipError != null) {
                mOnUnzipError.unZipError();
            }
        } else {
            try {
                // Any exception, including an IOException from a corrupt asset, goes to the
                // per-call callback, not to mDecErrorCallback.
                unzip(mContext, assetsFileName, targetDir);//解压
            } catch (Exception e) {
                /**
                 * 解压异常回调
                 */
                if (callback!=null){
                    callback.decErrorCallback(e);
                }
                // A broken extraction saves no hashes, so the next call extracts again.
                return;
            }
             /*
             保存每个文件的MD5
             */
            saveResourceMD5(targetDir, zipMD5Entity);

        }

    }
    public interface OnUnzipError{
        void unZipError();
    }
    /**
     * This listener persists across calls, unlike the DecErrorCallback passed to each call.
     */
    public void setOnUzipErrorListener(OnUnzipError error){
        mOnUnzipError=error;
    }

    /**
     * Hashes only the listed files that exist, keyed by file name alone, so two listed files with
     * the same name in different folders share one key.
     */
    private void saveResourceMD5(File targetDir, ZipMD5Entity zipMD5Entity) {
        /**
         * 保存每个文件的MD5
         */
        List<String> resourcePathList = ZipMD5Entity.addResourcePathList(targetDir,mOffLineEnum);
        // One JSONObject is passed into every saveMD5 call in the loop.
        JSONObject shareJson=new JSONObject();
        for (int i = 0; i < resourcePathList.size(); i++) {
            File file = new File(resourcePathList.get(i));
            if (file.exists()){
                try {
                    zipMD5Entity.saveMD5(shareJson, mSharedPreferences, file.getName(), getMd5ByFileToUpperCase(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean checkMD5IsSame(File targetDir, ZipMD5Entity zipMD5Entity) {
        /**
         * 通过文件名获取md5进行对比
         */
        List<String> resourcePathList = ZipMD5Entity.addResourcePathList(targetDir,mOffLineEnum);

        // If the counts differ, for example 3 listed files against 2 saved hashes, the directory
        // is treated as stale without hashing anything.
        if (resourcePathList.size() != zipMD5Entity.getJSONLength(mSharedPreferences.getString(SP_SSOUND_SDK, ""))) {
            return false;
        } else {
            for (int i = 0; i < resourcePathList.size(); i++) {
                File file = new File(resourcePathList.get(i));
                if (!file.exists()) {
                    Log.d(TAG, "checkResourceIsExist : false");
                    return false;
                } else {
                    try {
                        String savedMD5 = zipMD5Entity.loadMD5(mSharedPreferences.getString(SP_SSOUND_SDK, ""), file.getName());
                        String fileMd5 = getMd5ByFileToUpperCase(file);
                        // Both sides come from the upper-case hash, so an exact comparison is
                        // enough.
                        if (!savedMD5.equals(fileMd5)) {
                            return false;
                        }
                    } catch (FileNotFoundException e) {
                        // If this exception occurs, the file is treated as matching and the loop
                        // moves on.
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "checkResourceIsExist : true");
            return true;
        }
    }

    /**
     * Used both as the read buffer for the zip stream and as the chunk size for copying each
     * entry.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * 解压asset目录下面的
     *
     * @param context
     * @param sourceName
     * @param targetDir
     * @throws IOException
     */
    private static void unzip(Context context, String sourceName, File targetDir) throws IOException {
        if (!targetDir.exists())
            targetDir.mkdirs();

        InputStream is = context.getAssets().open(sourceName);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE));
        ZipEntry ze;
        // Entries are written in stream order; a directory entry only creates folders and writes
        // no data.
        while ((ze = zis.getNextEntry()) != null) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            String filename = ze.getName();
            /*
             * 判断是不是directory
             */
            if (ze.isDirectory()) {
                File fmd = new File(targetDir, filename);
                fmd.mkdirs();
                continue;
            }
            File file = new File(targetDir, filename);
            /**
             * 先验证父目录存不存在
             */
            File parentdir = file.getParentFile();
            // Parent folders are created here because a file entry can come before, or without,
            // its directory entry.
            if (null != parentdir && !parentdir.exists()) {
                parentdir.mkdirs();
            }
            OutputStream bos = new FileOutputStream(file);
            // zis.read returns -1 at the end of the current entry, which ends the copy before
            // getNextEntry moves on.
            while ((count = zis.read(buffer, 0, BUFFER_SIZE)) > 0)
                bos.write(buffer, 0, count);
            bos.flush();
            bos.close();
        }
        zis.close();
        is.close();
    }

    /**
     * 返回md5的大写
     *
     * @param file
     * @return
     * @throws FileNotFoundException
     */
    private static String getMd5ByFileToUpperCase(File file) throws FileNotFoundException {
        // Upper-case hex, matching the form that saveResourceMD5 stores and checkMD5IsSame
        // compares.
        return getFileMD5(file).toUpperCase();
    }

    /**
     * 返回md5的十六进制字符串
     *
     * @param file
     * @return
     * @throws FileNotFoundException
     */
    private static String getMd5ByFile(File file) throws FileNotFoundException {
        // Maps the whole file read-only and hashes it; unlike getFileMD5 it does not pad leading
        // zeros and returns null on failure.
        String value = null;
        FileInputStream in = new FileInputStream(file);
        try {
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            BigInteger bi = new BigInteger(1, md5.digest());
            value = bi.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Returns "" for a null file, a missing file, or any read or digest error.
     */
    private static String getFileMD5(File file) {
        if (null == file) {
            return "";
        }

        if (!file.exists()) {
            return "";
        }

        String result = "";

        RandomAccessFile rFile = null;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            rFile = new RandomAccessFile(file, "r");
            byte[] buffer = new byte[2048];
            int len;
            while ((len = rFile.read(buffer)) != -1)
                messageDigest.update(buffer, 0, len);
            // Signum 1 keeps the digest positive, and toString(16) drops leading zeros; a digest
            // whose first byte is 0x0a gives 31 hex digits, padded below back to 32.
            BigInteger bi = new BigInteger(1, messageDigest.digest());
            result = bi.toString(16);
            // 补足32位
            while (result.length() < 32) {
                result = "0" + result;
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            result = "";
        } finally {
            if (null != rFile) {
                try {
                    rFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * getExternalFilesDir can return null when shared storage is unavailable, in which case
     * internal app storage is used.
     */
    private static File externalFilesDir(Context c) {
        File f = c.getExternalFilesDir(null);
        if (f == null || !f.exists()) {
            f = c.getFilesDir();
        }
        return f;
    }

    /**
     * 递归删除目录
     *
     * @param directory
     */
    private static void removeDirectory(File directory) {
        // Does nothing for a path that is not a directory.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (null != files) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    // A null entry ends the whole removal, leaving the remaining entries and the
                    // directory itself in place.
                    if (file == null) {
                        return;
                    }
                    if ((file.isDirectory())) {
                        // Empties the subdirectory first, since File.delete cannot remove a
                        // directory that still has contents.
                        removeDirectory(file);
                    }
                    /**
                     * 先重命名再删除
                     */
                    File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
                    // The results of renameTo and delete are ignored; if the rename fails, delete
                    // targets a path that does not exist and the original stays.
                    file.renameTo(to);
                    to.delete();
                }
                /**
                 * 先重命名再删除
                 */
                File to = new File(directory.getAbsolutePath() + System.currentTimeMillis());
                directory.renameTo(to);
                to.delete();
            }
        }
    }

    public interface DecErrorCallback {
        void  decErrorCallback(Exception e);
    }

    /**
     * The field set here is read only by decErrorCallback below; unzipFile uses the callback
     * passed in its parameter instead.
     */
    private void setDecErrorCallback(DecErrorCallback decErrorCallback){
        mDecErrorCallback=decErrorCallback;
    }
    private void decErrorCallback(Exception e){
        if (mDecErrorCallback!=null){
            mDecErrorCallback.decErrorCallback(e);
        }
    }
}
