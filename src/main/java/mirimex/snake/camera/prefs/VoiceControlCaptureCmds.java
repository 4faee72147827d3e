/*
 * Holds twelve lowercase word constants used as capture commands; multi-word phrases such as
 * "doit" and "showtime" are written without spaces.
 */
package mirimex.snake.camera.prefs;

public interface VoiceControlCaptureCmds { 
	 public static final String CAPTURE = "capture"; 
	 public static final String CHEESE = "cheese"; 
	 public static final String SMILE = "smile"; 
	 public static final String PHOTO = "photo"; 
	 public static final String PICTURE = "picture"; 
	 public static final String IMAGE = "image"; 
	 public static final String START = "start"; 
	 public static final String SHOWTIME= "showtime"; 
	 public static final String DOIT = "doit";
	 public static final String BEGIN = "begin"; 
	 public static final String READY = "ready";
	 public static final String ACTION = "action";
}
