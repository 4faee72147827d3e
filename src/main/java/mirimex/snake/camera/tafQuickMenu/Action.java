/*
 * Holds one node of a quick-menu tree: its id, icon, optional value and title, size and layout
 * settings, plus its child nodes and which child is selected. addAction is the only way to attach
 * a child, and it also sets the child's parent, which MenuManager uses to find the menu an item
 * belongs to. All int settings default to 0, so a new action with sub-actions is a vertical
 * pick-one list expanding to the left that shows its selected child's icon.
 */
package mirimex.snake.camera.tafQuickMenu;

import mirimex.snake.camera.utils.Size;

import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One item of a quick menu, or a sub-menu when it has sub-actions. Mode 0 makes the sub-actions a
 * pick-one list (a click selects one), mode 1 makes them plain items. Display mode 2 keeps the
 * action's own icon; otherwise a sub-menu shows the icon of its selected sub-action.
 * Orientation 0 lays sub-actions out vertically, 1 horizontally; the expansion direction picks the
 * side (0 left, 1 down, 2 right, 3 up).
 */
public class Action {
    private final int mId;
    private final Drawable mIcon;
    /**
     * A free payload for the listener; the menu itself does not read it.
     */
    private Object mValue;
    private Action mParent;
    // Built on the background thread while the UI thread may walk it.
    private final List<Action> mSubActions = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a selection made on one thread is seen on another; null until something is
     * chosen.
     */
    private volatile Action mSelectedAction;
    private String mTitle;
    /**
     * When null, MenuManager uses its default action width and height.
     */
    private Size mSize;
    private int mOrientation;
    private int mExpansionDirection;
    private int mMode;
    private int mDisplayMode;

    public Action(int id, Drawable icon) {
        mId = id;
        mIcon = icon;
    }

    public int getId() {
        return mId;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    public Action getParent() {
        return mParent;
    }

    public List<Action> getSubActions() {
        return mSubActions;
    }

    public Action getSelectedAction() {
        return mSelectedAction;
    }

    public void setSelectedAction(Action action) {
        mSelectedAction = action;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Size getSize() {
        return mSize;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getExpansionDirection() {
        return mExpansionDirection;
    }

    public void setExpansionDirection(int direction) {
        mExpansionDirection = direction;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    public void setDisplayMode(int displayMode) {
        mDisplayMode = displayMode;
    }

    public void addAction(Action action) {
        // The parent link always points to the last action this one was added to.
        action.mParent = this;
        mSubActions.add(action);
    }
}
