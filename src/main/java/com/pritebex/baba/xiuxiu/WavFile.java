/*
 * Builds a complete WAV image in fileBuf: a 44-byte header from WavHdr, then each float sample as
 * a little-endian 16-bit value.
 */
package com.pritebex.baba.xiuxiu;

class WavFile {
	byte[] fileBuf;

	AudioComm.ExecStat WavExp(float[] rawBuf){
		// 1. 头部信息
		long lSmpNum=rawBuf.length;
		// 2. 初始化波形文件头
		WavHdr wavHdr = new WavHdr(lSmpNum);
		// 3. 申请输出缓冲
		fileBuf = new byte[(int)wavHdr.lFileLen];
		// 4. 文件头信息输出
		AudioComm.ExecStat stat = wavHdr.Exp(fileBuf);
		if(AudioComm.ExecStat.OK == stat) {
			for (int idx = 0; idx < lSmpNum; idx++) {
				// With 16-bit samples the scale is 1<<13 = 8192, so 1.0 becomes 8192 and -0.5
				// becomes -4096.
				short sTemp = (short) (rawBuf[idx] * (1 << (wavHdr.sSmpWid - 3)));
				fileBuf[(int) wavHdr.lDataPos + idx * 2] = (byte) (sTemp & 0x00FF);    // 低有效位
				fileBuf[(int) wavHdr.lDataPos + idx * 2 + 1] = (byte) (sTemp >> 8);   // 高有效位
			}// end of idx
			stat = AudioComm.ExecStat.OK;
		}

		return stat;
	}
}
