/*
 * Reads the protection chip type and turns it into the current and delay option tables a caller
 * can show. The constructor sends command 0x00 with a fixed two-byte body in read mode 0xa5.
 * formatParams stores the chip type from the reply. setCurrentInfo then fills the four public
 * tables for that type, dividing current levels by the given rate. setCurrentInfo reads icType, so
 * it gives the right tables only after formatParams or setIcType has run; with the default 0 it
 * uses the TI tables.
 */
package com.zalretro.little_elephant.entity;

import com.zalretro.little_elephant.util.HexConvert;

/**
 * 保护芯片类型指令
 * 
 */
public class BMSICTypeCMDEntity extends BMSCommandEntity {
	private static final String TAG = BMSICTypeCMDEntity.class.getName();
	
    private static final char cmd = (char)0x00;
    private static final String content = "00 00";
    private static final int rwMode = 0xa5;
    /**
     * Chip type code taken from the reply. The values 0, 1, 2, 3 and 5 each select their own
     * tables in setCurrentInfo, and any other value falls through to the last branch.
     */
    private int icType = 0;
    
    //TI的电流延时表
    private float[] TI_hardDISOCDelayArray = new float[]{8.0F, 20.0F, 40.0F, 80.0F, 160.0F, 320.0F, 640.0F, 1280.0F};
    /**
     * The _0 tables are picked when isInternal is false. The _1 tables, whose entries are about
     * double, are picked when it is true.
     */
    private int[] TI_hardDISOCArray_0 = new int[] {8,11,14,17,19,22,25,28,31,33,36,39,42,44,47,50};
    private int[] TI_hardDISOCArray_1 = new int[] {16,22,28,34,38,44,50,56,62,66,72,78,84,88,94,100};
  
    private float[] TI_scDelayArray = new float[] {70.0F, 100.0F, 200.0F, 400.0F};
    private int[]  TI_scArray_0 = new int[] {22,33,44,56,67,78,89,100}; 
    private int[]  TI_scArray_1 = new int[] {44,66,88,112,134,156,178,200};
    
    /**
     * Filled by setCurrentInfo: ocArray and scArray hold the selectable overcurrent and
     * short-circuit levels, and the two delay arrays hold the matching delay options.
     */
    public int[] ocArray;
    public float[] ocDelayArray;
    public int[] scArray;
    public float[] scDelayArray;
    
    
    /**
	 * @return the icType
	 */
	public int getIcType() {
		return icType;
	}



	/**
	 * @param icType the icType to set
	 */
	public void setIcType(int icType) {
		this.icType = icType;
	}


	public BMSICTypeCMDEntity(){
        super(cmd, HexConvert.hexStr2Bytes(content),rwMode);
    }



	@Override
	public boolean formatParams(byte[] responseBytes) {
	    byte[] c = getContent(responseBytes);
	    // The first byte is the high byte and the second the low byte, so a reply body 00 03 gives
	    // icType 3.
	    icType = ((c[0]<<8) + (c[1]&0xff));
	    return true;
	}
	
	public void setCurrentInfo(float rate, boolean isInternal){
	    
		//getCurrentUnit会在原数组上换算，所以每次先重置TI的档位表
        TI_hardDISOCDelayArray = new float[]{8.0F, 20.0F, 40.0F, 80.0F, 160.0F, 320.0F, 640.0F, 1280.0F};
        TI_hardDISOCArray_0 = new int[] {8,11,14,17,19,22,25,28,31,33,36,39,42,44,47,50};
        TI_hardDISOCArray_1 = new int[] {16,22,28,34,38,44,50,56,62,66,72,78,84,88,94,100};
      
        TI_scArray_0 = new int[] {22,33,44,56,67,78,89,100}; 
        TI_scArray_1 = new int[] {44,66,88,112,134,156,178,200};
        
        // For type 0, a rate of 2 with isInternal false turns the first levels 8, 11 and 14 into
        // 4, 5 and 7, because getCurrentUnit truncates each quotient.
        if(icType==0){
	        this.ocArray = isInternal ? TI_hardDISOCArray_1 : TI_hardDISOCArray_0;
	        this.ocArray = getCurrentUnit(ocArray,rate);
	        this.ocDelayArray = TI_hardDISOCDelayArray;
	        
	        this.scArray = isInternal ? TI_scArray_1 : TI_scArray_0;
	        this.scArray = getCurrentUnit(scArray,rate);
	        this.scDelayArray = TI_scDelayArray;
        }else if(icType==1){
            this.ocArray = new int[16];
            for (int i=0;i<=15;i++){
                if(rate>0){
                    // Levels here are computed rather than tabled: 5, 15, ... 155 for i from 0 to
                    // 15, divided by rate only when it is positive. With rate 0.5 the first entry
                    // becomes 10, while a zero or negative rate keeps the raw values.
                    ocArray[i]=(int)(((i*10)+5) /rate);
                }else{
                    ocArray[i]=(i*10)+5;
                }
                
            } 
            // This type has only five delay options, 500 to 2500 in steps of 500.
            this.ocDelayArray = new float[5];
            for (int i=0;i<5;i++){
                ocDelayArray[i]=((i+1)*500);
            }
            
            this.scArray = new int[16];
            for (int i=0;i<=15;i++){
                if(rate>0){
                    // Before division, the short-circuit levels run 20, 40, ... 320.
                    scArray[i]=(int) (((i+1)*20) /rate);
                }else{
                    scArray[i]=(i+1)*20;
                }
                
            }
            this.scDelayArray = new float[16];
            for (int i=0;i<16;i++){
                scDelayArray[i]=(i+1)*62.5F;
            }
        }else if(icType==2){
            // Type 2 uses overcurrent levels 10 to 310 in steps of 20 and short-circuit levels 20
            // to 620 in steps of 40. Its short-circuit delays run 31.25 to 968.75 in steps of
            // 62.5.
            this.ocArray = new int[16];
            for (int i=0;i<=15;i++){
                if(rate>0){                
                    ocArray[i]=(int)((i*20+10) /rate);
                }else{                    
                    ocArray[i]=i*20+10;
                }
            }
            this.ocDelayArray = new float[16];
            for (int i=0;i<16;i++){
                // The overcurrent delay options reuse the same 10 to 310 sequence as the raw
                // current levels.
                ocDelayArray[i]=(i*20+10);
            }
            this.scArray = new int[16];
            for (int i=0;i<=15;i++){
                if(rate>0){
                    scArray[i]=(int)((i*40+20) /rate);
                }else{
                    scArray[i]=i*40+20;
                }
            }
            this.scDelayArray = new float[16];
            for (int i=0;i<16;i++){
                scDelayArray[i]=i*62.5F+31.25F;
            }
        }else if(icType==3){
            //放电电流
            this.ocArray = new int [] {20,30,40,50,60,70,80,90,100,110,120,130,140,160,180,200};
            this.ocArray = getCurrentUnit(ocArray,rate);
            this.ocDelayArray = new float [] {50.0F,100.0F,200.0F,400.0F,600.0F,800.0F,
                    1000.0F,2000.0F,4000.0F,6000.0F,8000.0F,10000.0F,15000.0F,20000.0F,30000.0F,40000.0F};;
            //短路电流
            this.scArray = new int [] { 50,80,110,140,170,200,230,260,290,320,350,400,500,600,800,1000};
            this.scArray = getCurrentUnit(scArray,rate);
            this.scDelayArray = new float[16];
            // The loop starts at 1, so scDelayArray[0] keeps its default 0.0 and the rest run 64
            // to 960.
            for (int i=1;i<16;i++){
                scDelayArray[i]=i*64.0F;
            }
        }else if(icType==5){
            //放电电流
            this.ocArray = new int [] {4,10,16,21,28,33,38,44,50,55,61,67,73,78,84,90};
            this.ocArray = getCurrentUnit(ocArray,rate);
            // This type offers 8 overcurrent delay options and 4 short-circuit delays, unlike the
            // 16 of the other non-TI branches.
            this.ocDelayArray = new float [] {32.0F,80.0F,160.0F,320.0F,640.0F,1280.0F,2560.0F,5120.0F};
            
            //短路电流
            this.scArray = new int [] {19,30,41,53,64,75,87,98,110,120,132,143,155,166,177,190};
            this.scArray = getCurrentUnit(scArray,rate);
            this.scDelayArray = new float[] {560.0F,800.0F,1600.0F,3200.0F};;
        }else{ 
            // Every other type code lands here, including 4.
            this.ocArray = new int [] {10,20,30,40,50,60,70,80,90,100,110,120,130,140,150,160};
            this.ocArray = getCurrentUnit(ocArray,rate);
            this.ocDelayArray = new float [] {2.0F,4.0F,6.0F,8.0F,10.0F,
                    12.0F,14.0F,16.0F,18.0F,20.0F,22.0F,24.0F,26.0F,28.0F,30.0F,32.0F};
            this.scArray = new int [] {40,80,120,160,200,240,280,320,360,400,440,480,520,560,600,640};
            this.scArray = getCurrentUnit(scArray,rate);
            this.scDelayArray = new float[16];
            // As in type 3, index 0 stays 0.0 and indexes 1 to 15 get 62.5 to 937.5.
            for (int i=1;i<16;i++){
                scDelayArray[i]=i*62.5F;
            }
        }
	}
	
	/**
	 * Divides each entry of array by rate in place, truncating toward zero, and returns that same
	 * array; a rate of 0 leaves it untouched. Because the input is modified, callers must pass an
	 * array they own.
	 */
	private int[] getCurrentUnit(int[] array,float rate){
	    if(rate == 0){
	        return array;
	    }
	    for(int i=0;i<array.length;i++){
	        array[i] = (int)(array[i] / rate);
	    }
	    return array;
	}

	    
}
