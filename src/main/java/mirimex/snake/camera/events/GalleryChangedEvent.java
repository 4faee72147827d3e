package mirimex.snake.camera.events;

/**
 * Posted when a gallery file changes, for example when a file is deleted,
 * so the latest thumbnail can be updated.
 */
public class GalleryChangedEvent {
    /**
     * Carries no data; receiving the event is the whole signal.
     */
    public GalleryChangedEvent(){}
}
