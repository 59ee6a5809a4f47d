/*
 * Checks ZipMD5Manager's extraction of resource_en.zip. The first call extracts it and stores a
 * JSON map from file name to uppercase MD5 in shared preferences, a later call leaves an unchanged
 * file untouched, and a changed or deleted file is extracted again. The second test blocks the
 * target path so both calls report an error, showing the failed first call left nothing that lets
 * the second skip extraction.
 */
package com.xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;

import com.constraint.OffLineSourceEnum;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipMD5ManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void extractsOnceThenReusesAndExtractsAgainWhenAFileChangesOrGoes() throws Exception {
        File dir = unzip();
        File vad = new File(dir, "vad.0.1.bin");
        // 32 uppercase hex digits, the form expected in the stored JSON.
        String md5 = md5(vad);
        String stored = app.getSharedPreferences(ZipMD5Manager.class.toString(), Context.MODE_PRIVATE)
                .getString(ZipMD5Manager.SP_SSOUND_SDK, "");
        assertEquals(new JSONObject().put("vad.0.1.bin", md5).toString(), stored);

        // An mtime still at 1000 after unzip shows the file was not rewritten.
        vad.setLastModified(1000);
        unzip();
        assertEquals(1000, vad.lastModified());

        // One byte makes the file's hash differ from the stored one.
        Files.write(vad.toPath(), new byte[] {1});
        assertNotEquals(md5, md5(vad));
        unzip();
        assertEquals(md5, md5(vad));

        vad.delete();
        unzip();
        assertEquals(md5, md5(vad));
    }

    @Test
    public void aFailedExtractionSavesNoHashesSoTheNextCallExtractsAgain() {
        File dir = new File(app.getFilesDir(), "blocked");
        // A directory in place of the file makes writing it fail.
        new File(dir, "vad.0.1.bin").mkdirs();
        List<Exception> errors = new ArrayList<>();
        for (int call = 0; call < 2; call++) {
            new ZipMD5Manager(app).unzipResourceFile("resource_en.zip", dir.getPath(), OffLineSourceEnum.SOURCE_EN, errors::add);
        }
        assertEquals(2, errors.size());
    }

    private File unzip() {
        return new ZipMD5Manager(app).unzipResourceFile("resource_en.zip", OffLineSourceEnum.SOURCE_EN, null);
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // BigInteger(1, ...) reads the digest as positive, and %032X restores leading zeros, e.g.
        // a digest starting 0x0A prints as 0A.
        return String.format("%032X", new BigInteger(1, digest));
    }
}
