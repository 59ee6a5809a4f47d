package com.pritebex.baba.xiuxiu;

/**
 * Old-format modulator. Each symbol is ISO_LEN silent samples followed by SMP_LEN tone samples,
 * 416 in all, which is the 416 used to size wavBuf.
 */
public class AudioMod {
	float[] wavBuf;         // just for modula
	long lWavLen    = 0;      // just for modula
	int iSmpPos     = 0;      // just for modula
	float[][] StdTones;		  // just for old compress algo

	public AudioMod() {
		// Precomputes one SMP_LEN-sample sine per FRQ_PNT_LUT entry, so StdTones row n is the tone
		// for symbol value n.
		StdTones = new float[AudioComm.FRQ_PNT_NUM][AudioComm.SMP_LEN];
		for(int iFreqIndx=0; iFreqIndx<AudioComm.FRQ_PNT_NUM; iFreqIndx++) {
			for(int iDatIndx=0; iDatIndx<AudioComm.SMP_LEN; iDatIndx++) {
				StdTones[iFreqIndx][iDatIndx]=(float)(Math.sin(2*Math.PI*iDatIndx*
						AudioComm.FRQ_PNT_LUT[iFreqIndx]/(double)AudioComm.SMP_LEN));
			}//end of for
		}// end of for
	}

	public void Mod(byte[] datBuf){
		int iCharLen = datBuf.length, iPadLen = 0;
		int _bitVal,iCharIndx,iIntlIndx;
		iSmpPos = 0;

		// Pads the length to a multiple of 3, because three bytes are interleaved into each 3-bit
		// symbol. For example, 4 bytes need 2 bytes of padding, and no bytes are padded to 3.
		if(iCharLen%3 != 0 || iCharLen == 0)
			iPadLen = 3-iCharLen%3;

		// now pad中有信息
		wavBuf = new float[416 * ((iCharLen + iPadLen+ 2)*8 + 8) ];

		// 1. 生成同步头
		_bitVal = 0;
		// Sync header of SYNC_WID zero symbols.
		for(int _iBitIndx=0; _iBitIndx<AudioComm.SYNC_WID; _iBitIndx++) {
			GenSymbol(_bitVal);
		}
		
		// 2. 生成编码类型字节
		for(iCharIndx=0; iCharIndx<8; iCharIndx++) {
			// Sends symbols 0..7 once each, in order, followed by a zero separator.
			GenSymbol(iCharIndx);
		}
		GenSymbol(0);

		// 3. 生成信息
		for(iCharIndx=0; iCharIndx<iCharLen; iCharIndx+=3){
			for(int iBitIndx=0; iBitIndx<AudioComm.BYTE_WID; iBitIndx++){
				_bitVal = 0;
				for(iIntlIndx=0; iIntlIndx<AudioComm.INTL_LEN; iIntlIndx++){
					if(iCharIndx + iIntlIndx < iCharLen){
						// Bit k of the symbol is bit iBitIndx of byte iCharIndx+k. For example,
						// bytes 01,00,01 at bit 0 give 0b101 = 5. Padded positions contribute 0.
						_bitVal += ((datBuf[iCharIndx+iIntlIndx]>>iBitIndx&0x01)<<iIntlIndx);
					}
				}
				GenSymbol(_bitVal);
			}// end of for iBitIndx
			// A zero separator follows every 8 data symbols.
			GenSymbol(0);
		}

		// 4. 生成封包扩展
		for(int iBitIndx = 0; iBitIndx<14; iBitIndx++){
			GenSymbol(0);
		}

		lWavLen = iSmpPos;
	}

	// just for old compress algorithm
	private void GenSymbol(int iSign) {
		// 1. 静音符号
		for(int iSmpGenIndx=0; iSmpGenIndx<AudioComm.ISO_LEN; iSmpGenIndx++)
			wavBuf[iSmpPos+ iSmpGenIndx] = 0;
		iSmpPos += AudioComm.ISO_LEN;

		// 2. 非静音符号
		for(int iSmpGenIndx=0; iSmpGenIndx<AudioComm.SMP_LEN; iSmpGenIndx++)
			wavBuf[iSmpPos+ iSmpGenIndx] =StdTones[iSign][iSmpGenIndx];
		iSmpPos += AudioComm.SMP_LEN;
	}// end of GenSymbol
}
