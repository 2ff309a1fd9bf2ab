/*
 * Defines the intent extra key that carries the scanner's decoded text.
 */
package cn.bingoogolapple.qrcode.zbar;

public class ZBarConstants  {
	/**
     * scanned result
     */
    public static final String ZBAR_CODED_RESULT = "codedResult";
}
