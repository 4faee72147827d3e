/*
 * Base for overlay graphics that each carry an int id, which is 0 until setId is called. Each
 * receives new data of type T through updateItem.
 */
package mirimex.snake.camera.camera.ui;

public abstract class TrackedGraphic<T>  extends GraphicOverlay.Graphic {
    private int mId;

    public TrackedGraphic(GraphicOverlay overlay){
        super(overlay);
    }

    public void setId(int id) {
        mId = id;
    }

    protected int getId(){
        return mId;
    }

    public abstract  void updateItem(T item);
}
