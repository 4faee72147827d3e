/*
 * Maps CamcorderProfile quality constants to short strings for storage and back, so a saved
 * setting can be turned into a profile quality.
 */
package mirimex.snake.camera.prefs;

import android.media.CamcorderProfile;

public class VideoQualityValues {

	
	public static String QUALITY_HIGH 	= "max";
	public static String QUALITY_2160P 	= "4k";
	public static String QUALITY_1080P 	= "1080p";
	public static String QUALITY_720P	= "720p";
	public static String QUALITY_480P  	= "480p";
	public static String QUALITY_LOW	= "min";
	
	/**
	 * Any value that is not one of the six listed constants is stored as "max".
	 */
	public static String wrap(int value) {
		return value == CamcorderProfile.QUALITY_HIGH ? QUALITY_HIGH :
				value == CamcorderProfile.QUALITY_2160P ? QUALITY_2160P :
				value == CamcorderProfile.QUALITY_1080P ? QUALITY_1080P :
				value == CamcorderProfile.QUALITY_720P ? QUALITY_720P :
				value == CamcorderProfile.QUALITY_480P ? QUALITY_480P :
				value == CamcorderProfile.QUALITY_LOW ? QUALITY_LOW : 
				QUALITY_HIGH;
	}
	
	/**
	 * A null or unrecognised string maps to QUALITY_HIGH, so a missing setting always yields a
	 * usable profile; for example "720p" gives CamcorderProfile.QUALITY_720P.
	 */
	public static int unwrap(String mode) {
		return mode==null ||  mode.equals(QUALITY_HIGH) ? CamcorderProfile.QUALITY_HIGH :
				mode.equals(QUALITY_2160P) ? CamcorderProfile.QUALITY_2160P :
				mode.equals(QUALITY_1080P) ? CamcorderProfile.QUALITY_1080P :
				mode.equals(QUALITY_720P) ? CamcorderProfile.QUALITY_720P :
				mode.equals(QUALITY_480P) ? CamcorderProfile.QUALITY_480P :
				mode.equals(QUALITY_LOW) ? CamcorderProfile.QUALITY_LOW :
				CamcorderProfile.QUALITY_HIGH;
	}


}
