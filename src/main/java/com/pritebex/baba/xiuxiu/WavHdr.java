/*
 * Holds and writes the fields of a WAV header: mono, 16-bit PCM at 16000 Hz. Init works out the
 * derived sizes from the sample count, and Exp then writes them in RIFF order into the first 44
 * bytes of the buffer.
 */
package com.pritebex.baba.xiuxiu;

public class WavHdr {
	enum SmpRate{SR11K025,SR16K000,SR22K050,SR44K100}
	/**
	 * Together with the 16-byte fmt body this makes the 44-byte header: 12 RIFF bytes, 8 fmt
	 * chunk-header bytes and 8 data chunk-header bytes.
	 */
	static final short WAV_HDR_OFFSET =   28;				// 根据标准定义
	static final byte[] RiffFlg={'R','I','F','F'};
	static final byte[] WavFlg={'W','A','V','E'}, FmtFlg={'f','m','t',' '}, DatFlg ={'d','a','t','a'};
	long lByteRate, lDataLen, lDataPos, lFileLen, lFmtLen, lSmpNum, lSmpRate;
	short sBlckAlgn, sChnNum, sPcmType, sSmpWid;

	WavHdr(long lSmpNum){
		//  默认初始化函数
		Init((short)1,(short)16,SmpRate.SR16K000,lSmpNum);
	}

	AudioComm.ExecStat Exp(byte[] fileBuf){
		int iBufPntr=0;

		AudioComm.BufFill(fileBuf, RiffFlg,4,iBufPntr);
		iBufPntr+=4;

		// The RIFF chunk size counts the bytes after this field.
		AudioComm.BufFill(fileBuf,lFileLen - 8,iBufPntr);
		iBufPntr+=4;

		AudioComm.BufFill(fileBuf,WavFlg,4,iBufPntr);
		iBufPntr+=4;

		AudioComm.BufFill(fileBuf,FmtFlg,4,iBufPntr);
		iBufPntr+=4;

		AudioComm.BufFill(fileBuf,lFmtLen,iBufPntr);
		iBufPntr+=4;

		AudioComm.BufFill(fileBuf,sPcmType,iBufPntr);
		iBufPntr+=2;

		AudioComm.BufFill(fileBuf,sChnNum,iBufPntr);
		iBufPntr+=2;

		AudioComm.BufFill(fileBuf,lSmpRate,iBufPntr);
		iBufPntr+=4;

		AudioComm.BufFill(fileBuf,lByteRate,iBufPntr);
		iBufPntr+=4;

		AudioComm.BufFill(fileBuf,sBlckAlgn,iBufPntr);
		iBufPntr+=2;

		AudioComm.BufFill(fileBuf,sSmpWid,iBufPntr);
		iBufPntr+=2;

		AudioComm.BufFill(fileBuf,DatFlg,4,iBufPntr);
		iBufPntr+=4;

		AudioComm.BufFill(fileBuf,lDataLen,iBufPntr);

		// 数据区紧随44字节的文件头
		lDataPos = 44;
		// For 1000 samples: 2000 data bytes / 2 = 1000.
		lSmpNum = lDataLen / sBlckAlgn;

		return AudioComm.ExecStat.OK;
	}

	void Init(short chNum, short smpWid, SmpRate smpRate, long smpNum){
		// 1. 文件头信息初始化
		lFmtLen = 16;
		sPcmType = 1;   // PCM数据格式
		sChnNum = chNum;

		// 2. 依据SampleRate确定字节率,数据长度和文件长度
		switch(smpRate) {
			case SR11K025:
				lSmpRate = 11025;
				break;
			case SR16K000:
				lSmpRate = 16000;
				break;
			case SR22K050:
				lSmpRate = 22050;
				break;
			case SR44K100:
				lSmpRate = 44100;
				break;
			default:
				lSmpRate = 16000;
				break;
		}
		sSmpWid = smpWid;
		// Rounds bits up to whole bytes: 16 bits gives 2 bytes, and 12 bits also gives 2.
		sBlckAlgn = (short) (sSmpWid%8 == 0 ? sSmpWid/8 : sSmpWid/8+1);
		// 16000 * 1 * 2 = 32000 bytes per second for the default mono 16-bit format.
		lByteRate = lSmpRate* sChnNum * sBlckAlgn;
		lDataLen = sBlckAlgn * smpNum;
		// For 1000 samples: 2000 + 16 + 28 = 2044 bytes, so Exp writes a RIFF size of 2036.
		lFileLen = lDataLen +lFmtLen+ WAV_HDR_OFFSET;
	}
}
