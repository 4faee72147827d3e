/*
 * String constants naming the default, photo, video and fx modules.
 */
package mirimex.snake.camera.prefs;

public interface ModuleValues {
  String DEFAULT = "default";
  String PHOTO = "photo";
  String VIDEO = "video";
  String FX = "fx";
}
