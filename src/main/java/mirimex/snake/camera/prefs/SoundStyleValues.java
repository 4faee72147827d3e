/*
 * Converts between sound style enum values and the strings "1", "2" and "3" used to store them,
 * falling back to style 1 for anything else.
 */
package mirimex.snake.camera.prefs;

import mirimex.snake.camera.media.SoundClips;

public class SoundStyleValues {
	public static String STYLE_1 	= "1";
	public static String STYLE_2 	= "2";
	public static String STYLE_3 	= "3";

	public static String wrap(SoundClips.SoundStyle style) {
		return style == SoundClips.SoundStyle.STYLE_1 ? STYLE_1 :
			style == SoundClips.SoundStyle.STYLE_2 ? STYLE_2 :
			style == SoundClips.SoundStyle.STYLE_3 ? STYLE_3 :
			STYLE_1;
	}

	/**
	 * mode must not be null, since equals is called on it; an unknown string such as "4" yields
	 * STYLE_1.
	 */
	public static SoundClips.SoundStyle unwrap(String mode) {
		return mode.equals(STYLE_1) ? SoundClips.SoundStyle.STYLE_1:
			mode.equals(STYLE_2) ? SoundClips.SoundStyle.STYLE_2 :
			mode.equals(STYLE_3) ? SoundClips.SoundStyle.STYLE_3 :
			SoundClips.SoundStyle.STYLE_1;
	}
}
