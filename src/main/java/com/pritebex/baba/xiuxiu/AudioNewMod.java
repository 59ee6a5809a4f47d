/*
 * Turns a byte array into a float waveform with one symbol per byte. Each symbol is SYM_DAT_LEN
 * samples of four summed sines under a half-sine window, followed by SYM_ISO_LEN samples of
 * silence. The frame is 3 zero symbols, the 3 calibration bytes, the data and 4 zero symbols. Call
 * Mod before reading wavBuf; each call replaces the buffer and resets the write position.
 */
package com.pritebex.baba.xiuxiu;

class AudioNewMod {
    float[] wavBuf;
    private int iSmpPos     = 0;

    void Mod(byte[] buf){
        int idx,chrLen = buf.length;
        iSmpPos     = 0;

        // One slot per symbol of 512+100 samples; for example, 5 data bytes give (5+3+3+4)*612 =
        // 9180 samples.
        wavBuf = new float[(chrLen + AudioComm.HDR_EXT_LEN+
                AudioComm.HDR_CLB_LEN+AudioComm.END_EXT_LEN)*
                (AudioComm.SYM_DAT_LEN+ AudioComm.SYM_ISO_LEN) ];

        //1. 码头扩展
        for(idx=0; idx<AudioComm.HDR_EXT_LEN; idx++)
            GenSymbol((byte)0);

        //2. 码头标定
        for(idx=0; idx<AudioComm.HDR_CLB_LEN; idx++)
            GenSymbol((byte)AudioComm.FRQ_CLB_LUT[idx]);

        //3. 信息
        for(byte bt:buf) {
            GenSymbol(bt);
        }

        // 4. 尾部填充
        for(idx=0; idx<AudioComm.END_EXT_LEN; idx++)
            GenSymbol((byte)0);
    }// end of Modulation

    private void GenSymbol(byte bt){
        byte[] _byts = new byte[AudioComm.FRQ_RNG_NUM];

        // 1. 生成PCM符号
        for(int i=0; i<AudioComm.FRQ_RNG_NUM; i++)
            _byts[i]=(byte)((bt>>i*2) & 0x3);  // 双比特

        for(int iSmpGenIndx=0; iSmpGenIndx<AudioComm.SYM_DAT_LEN; iSmpGenIndx++){
            wavBuf[iSmpPos+iSmpGenIndx]=0;
            for(byte idx=0; idx<AudioComm.FRQ_RNG_NUM; idx++){
                int ptrPnt = AudioComm.FRQ_PTR_LUT[idx][_byts[idx]];
                wavBuf[iSmpPos+iSmpGenIndx]+=Math.sin(2*Math.PI*ptrPnt*iSmpGenIndx/AudioComm.SYM_DAT_LEN);
            }//end of frq
            // 添加加窗信息
            wavBuf[iSmpPos+iSmpGenIndx]*=Math.sin((Math.PI*iSmpGenIndx/AudioComm.SYM_DAT_LEN));
        }//end of iSmpGenIndx
        iSmpPos+=AudioComm.SYM_DAT_LEN;

        // 2. 隔离静音
        iSmpPos+=AudioComm.SYM_ISO_LEN;
    }//end of GenSymbol

}
