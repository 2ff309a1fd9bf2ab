/*
 * Reads eight on/off flags packed in the second byte of the 0x2e reply body and lets each one be
 * changed. formatParams caches the body and splits byte 1 into ntc1 to ntc8, from bit 0 to bit 7.
 * Each setter updates its field, sets or clears its bit in the cached body, and stores the body
 * with setContent so it can be sent back. The setters dereference the cached body, so formatParams
 * must run before any of them.
 */
package com.zalretro.little_elephant.entity;

public class BMSNTCCMDEntity extends BMSCommandEntity {
	private static final String TAG = BMSNTCCMDEntity.class.getName();
    private static final char cmd = (char)0x2e;
    private static final int rwMode = 0xa5;
    private static final byte[] cmdContent = new byte[]{};
    /**
     * Reply body kept by formatParams and edited in place by the setters. The flags sit only in
     * index 1, and the other bytes are passed back unchanged.
     */
    private byte[] content;
    private int ntc1=0,ntc2=0,ntc3=0,ntc4=0,ntc5=0,ntc6=0,ntc7=0,ntc8=0;
    
    public BMSNTCCMDEntity(){
        super(cmd,cmdContent,rwMode);
    }

	@Override
	public boolean formatParams(byte[] responseBytes) {
	    this.content = getContent(responseBytes);
	    // For a flag byte 0x05, ntc1 and ntc3 are 1 and the other six are 0.
	    ntc1 = content[1] & 0x01;
	    ntc2 = (content[1]>>1)&0x01;
	    ntc3 = (content[1]>>2)&0x01;
	    ntc4 = (content[1]>>3)&0x01;
	    ntc5 = (content[1]>>4)&0x01;
	    ntc6 = (content[1]>>5)&0x01;
	    ntc7 = (content[1]>>6)&0x01;
	    // The byte is shifted as a sign-extended int, but the 0x01 mask keeps just the one bit, so
	    // ntc8 is 0 or 1.
	    ntc8 = (content[1]>>7)&0x01;
	    return true;
	}


    public int getNtc1() {
        return ntc1;
    }

    public void setNtc1(int ntc1) {
        this.ntc1 = ntc1;
        // Only the value 1 sets the bit; any other value clears it, although the field keeps the
        // value exactly as passed.
        if(ntc1 ==1){
            this.content[1] |= 0x01;
        }else{
            // The mask keeps every bit except bit 0, and the compound assignment narrows the
            // result back to a byte.
            this.content[1] &= 0xfe;
        }
        this.setContent(content);
    }
    
    public int getNtc2() {
        return ntc2;
    }

    public void setNtc2(int ntc2) {
        this.ntc2 = ntc2;
        if(ntc2 ==1){
            this.content[1] |= 0x02;
        }else{
            this.content[1] &= 0xfd;
        }
        this.setContent(content);
    }

    public int getNtc3() {
        return ntc3;
    }

    public void setNtc3(int ntc3) {
        this.ntc3 = ntc3;
        if(ntc3 ==1){
            this.content[1] |= 0x04;
        }else{
            this.content[1] &= 0xfb;
        }
        this.setContent(content);
    }

    public int getNtc4() {
        return ntc4;
    }

    public void setNtc4(int ntc4) {
        this.ntc4 = ntc4;
        if(ntc4 ==1){
            this.content[1] |= 0x08;
        }else{
            this.content[1] &= 0xf7;
        }
        this.setContent(content);
    }

    public int getNtc5() {
        return ntc5;
    }

    public void setNtc5(int ntc5) {
        this.ntc5 = ntc5;
        if(ntc5 ==1){
            this.content[1] |= 0x10;
        }else{
            this.content[1] &= 0xef;
        }
        this.setContent(content);
    }

    public int getNtc6() {
        return ntc6;
    }

    public void setNtc6(int ntc6) {
        this.ntc6 = ntc6;
        if(ntc6 ==1){
            this.content[1] |= 0x20;
        }else{
            this.content[1] &= 0xdf;
        }
        this.setContent(content);
    }

    public int getNtc7() {
        return ntc7;
    }

    public void setNtc7(int ntc7) {
        this.ntc7 = ntc7;
        if(ntc7 ==1){
            this.content[1] |= 0x40;
        }else{
            this.content[1] &= 0xbf;
        }
        this.setContent(content);
    }

    public int getNtc8() {
        return ntc8;
    }

    public void setNtc8(int ntc8) {
        this.ntc8 = ntc8;
        if(ntc8 ==1){
            this.content[1] |= 0x80;
        }else{
            this.content[1] &= 0x7f;
        }
        this.setContent(content);
    }
}
