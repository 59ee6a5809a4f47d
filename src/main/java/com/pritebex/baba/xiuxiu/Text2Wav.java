/*
 * Turns a string into a WAV file. It encodes the string's bytes as audio with either the old or
 * the new modulator, wraps the float samples in a 16-bit PCM WAV image, and writes that image to
 * the given stream. The result is OK on success, FileErr on an I/O failure, or whatever WavExp
 * returns.
 */
package com.pritebex.baba.xiuxiu;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class Text2Wav {
    AudioComm.ExecStat Conv(String convStr, FileOutputStream osHandler, boolean useOldFmt){
        AudioComm.ExecStat stat;
        if (useOldFmt) {
            try {
                BufferedOutputStream bosHandler = new BufferedOutputStream(osHandler);
                DataOutputStream outFileHandler = new DataOutputStream(bosHandler);

                // 1. 调制
                AudioMod audioMod = new AudioMod();
                // getBytes() uses the platform default charset, so non-ASCII text produces bytes
                // that depend on the device.
                audioMod.Mod(convStr.getBytes());

                // 3. 转为Wav文件格式
                WavFile wavFile = new WavFile();
                stat = wavFile.WavExp(audioMod.wavBuf);
                // The file is written only when WavExp succeeds; on any other result nothing is
                // written and the stream is left open.
                if (AudioComm.ExecStat.OK == stat) {
                    // 4. 输出文件
                    outFileHandler.write(wavFile.fileBuf);
                    outFileHandler.flush();
                    // Closing the DataOutputStream also closes the BufferedOutputStream and the
                    // caller's FileOutputStream beneath it.
                    outFileHandler.close();

                    stat = AudioComm.ExecStat.OK;
                }

            } catch (IOException e) {
                e.printStackTrace();
                stat = AudioComm.ExecStat.FileErr;
            }
        } else {
            try {
                BufferedOutputStream bosHandler = new BufferedOutputStream(osHandler);
                DataOutputStream outFileHandler = new DataOutputStream(bosHandler);

                // 1. 调制
                AudioNewMod audioNewMod = new AudioNewMod();
                audioNewMod.Mod(convStr.getBytes());

                // 3. 转为Wav文件格式
                WavFile wavFile = new WavFile();
                stat = wavFile.WavExp(audioNewMod.wavBuf);
                if (AudioComm.ExecStat.OK == stat) {
                    // 4. 输出文件
                    outFileHandler.write(wavFile.fileBuf);
                    outFileHandler.flush();
                    outFileHandler.close();

                    stat = AudioComm.ExecStat.OK;
                }

            } catch (IOException e) {
                e.printStackTrace();
                stat = AudioComm.ExecStat.FileErr;
            }
        }// end of if

        return stat;
    }// end of conv
}
