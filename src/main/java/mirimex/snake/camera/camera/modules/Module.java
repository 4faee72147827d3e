/*
 * Module extends FlavoredModule with an empty body, so all its members come from FlavoredModule.
 */
package mirimex.snake.camera.camera.modules;

public class Module extends FlavoredModule {

}
