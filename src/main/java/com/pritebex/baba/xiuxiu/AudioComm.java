/*
 * Shared constants and little-endian byte writers for the two audio modulators and the WAV header.
 * Each BufFill overload copies a byte array, the low 4 bytes of a long, or the 2 bytes of a short
 * into an output buffer at a given offset. Callers advance their own offset.
 */
package com.pritebex.baba.xiuxiu;

class AudioComm {
	public enum ExecStat{OK,ExecErr,FileErr}		// 文件执行结果

	static final int SYNC_WID     = 16;   // 同步压缩宽度
	static final char SYNC_FLG     = '\0';   // 同步压缩标记
	static final int BYTE_WID     = 8 ;   // 压缩字节宽度
	static final char INTL_LEN     = 3 ;   // 交织长度

	static final int SYM_DAT_LEN = 512;  // 数据符号波形长度，just for new compress algo
	static final int SYM_ISO_LEN = 100;  // 隔离符号波形长度，just for new compress algo
	static int[] FRQ_PNT_LUT = new int[]{27,34,41,48,55,74,81,88};  // 频率点查找表，just for old
	static final int HDR_EXT_LEN = 3;    // 头扩展长度
	static final int PKG_EXT_LEN = 2;    // 封包扩展位数
	static final int HDR_CLB_LEN = 3;    // 头标定长度
	static final int FRQ_RNG_NUM = 4;    // 频段数量
	static final int FRQ_PNT_NUM = 8;    // 频点数量，just for old
	static final int ISO_LEN     = 160;  // 静音长度
	static final int SMP_LEN     = 256;  // 符号波形长度，just for old compress algorithm
	static final int END_EXT_LEN = 4;    // 尾部扩展长度，使得尾填码完成
	static int[] FRQ_CLB_LUT = new int[]{0x55,0xAA,0xFF};   // 频率标定查找表
	/**
	 * Used by AudioNewMod: the row is which 2-bit group of a byte (lowest first), the column is
	 * that group's value, and the entry is the number of sine cycles in one SYM_DAT_LEN-sample
	 * symbol.
	 */
	static int[][] FRQ_PTR_LUT ={
			{20,35,40,45},
			{55,60,65,73},
			{83,93,109,114},
			{123,143,153,163}
	};
	static final int LONG_FLD_LEN = 4;   // 长字段字节数
	static final int SHRT_FLD_LEN = 2;   // 短字段字节数

	/**
	 * Backed by System.arraycopy, so an output buffer too short for iOut+iCnt throws
	 * IndexOutOfBoundsException.
	 */
	static private void BufFill(byte[] out,byte[] in,int iCnt, int iIn, int iOut) {
		System.arraycopy(in,iIn,out,iOut,iCnt);
	}
	static void BufFill(byte[] out,final byte[] in,int iCnt, int iOut) {
		BufFill(out, in, iCnt, 0, iOut);
	}

	/**
	 * Low byte first, and bits above 32 are dropped; for example 2036 (0x7F4) is written as F4 07
	 * 00 00.
	 */
	static void BufFill(byte[] out,long in, int iOut) {
		byte[] bytBuf = new byte[LONG_FLD_LEN] ;
		for(int iIndx=0; iIndx<LONG_FLD_LEN; iIndx++){
			bytBuf[iIndx]=(byte)((in >> iIndx*BYTE_WID)& 0xFF);
		}
		BufFill(out,bytBuf,LONG_FLD_LEN,iOut);
	}

	static void BufFill(byte[] out, short in, int iOut) {
		byte[] bytBuf = new byte[SHRT_FLD_LEN] ;
		for(int iIndx=0; iIndx<SHRT_FLD_LEN; iIndx++) {
			bytBuf[iIndx]=(byte)((in >> iIndx* BYTE_WID)& 0xFF);
		}
		BufFill(out,bytBuf,SHRT_FLD_LEN,iOut);
	}
}
