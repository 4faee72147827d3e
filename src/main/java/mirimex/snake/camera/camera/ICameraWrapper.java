/*
 * Minimal handle to an opened camera device: an open check and a close call.
 */
package mirimex.snake.camera.camera;

/**
 * The opened camera device of one camera path.
 */
public interface ICameraWrapper {
    boolean isOpen();
    void close();
}
