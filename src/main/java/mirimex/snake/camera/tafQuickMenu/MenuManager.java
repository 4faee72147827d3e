/*
 * Builds and shows a tree of Action objects as image buttons in a FrameLayout layer placed over
 * the activity's content. Actions are added under a hidden root whose children form the top level.
 * Each displayed action is recorded in mDisplayed with its offset from the anchor's centre, and
 * placeViews turns those offsets into translations whenever the layer is laid out. A click toggles
 * the single open sub-menu, records a pick-one choice or goes to the listener. Additions from
 * other threads are gathered by scheduleRefresh into one rebuild on the UI thread.
 */
package mirimex.snake.camera.tafQuickMenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A quick menu of round buttons in the activity's window. The top-level actions are the
 * sub-actions of a root action and are laid out from the anchor view (setPosForView) in the menu's
 * orientation and expansion direction, rootShift slots away from it. A click on an action with
 * sub-actions opens or closes its sub-menu; a click on an item of a pick-one sub-menu selects it;
 * any other click is reported as onActionClick. Actions may be built on any thread; views are
 * handled on the UI thread.
 */
public class MenuManager {
    public static String TAG = MenuManager.class.getSimpleName();

    /**
     * Checked on click so that top-level items are never treated as choices of a pick-one list,
     * even though the root's mode is 0 by default.
     */
    private static final int ROOT_ID = -1;

    public interface ActionListener {
        boolean onActionClick(Action action, View view);
        boolean onActionOpened(Action action, ActionInfo info);
        boolean onActionClosed(Action action, ActionInfo info);
        boolean onActionSelected(Action parent, Action chosen);
        void onActionViewCreated(Action action, View view);
    }

    /**
     * The views of one displayed action; titleView is null for an action without a title.
     */
    public static class ActionInfo {
        public ImageView view;
        public TextView titleView;
        float mX, mY; // centre, relative to the anchor's centre

        ActionInfo(ImageView view, TextView titleView, float x, float y) {
            this.view = view;
            this.titleView = titleView;
            mX = x;
            mY = y;
        }
    }

    protected Activity mActivity;
    protected Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because clearActions may replace it on a builder thread while the UI thread reads
     * it.
     */
    protected volatile Action mRoot = new Action(ROOT_ID, null);
    protected ActionListener mListener;

    private int mActionWidth, mActionHeight, mActionPadding, mActionsSpacing;
    /**
     * Top-level items start this many slots from the anchor: with 1 the first item sits one step
     * away, and 0 would put it on the anchor.
     */
    private int mRootShift = 1;
    private boolean mAutoCloseable;
    private Drawable mNormalBackground, mSelectedBackground;

    // UI thread only
    private FrameLayout mLayer;
    private View mAnchor;
    /**
     * Insertion order keeps buttons and titles in the order they were added, which is also the
     * order getDisplayedViews returns.
     */
    private final Map<Action, ActionInfo> mDisplayed = new LinkedHashMap<>();
    /**
     * The one action whose sub-menu is shown, or null; only one sub-menu is open at a time.
     */
    private Action mOpenAction;
    private volatile boolean mIsOpen;
    private boolean mRefreshPending;

    public MenuManager(Activity activity) {
        mActivity = activity;
    }

    public void setActionListener(ActionListener listener) {
        mListener = listener;
    }

    public void setOrientation(int orientation) {
        mRoot.setOrientation(orientation);
    }

    public void setExpansionDirection(int direction) {
        mRoot.setExpansionDirection(direction);
    }

    public void setRootShift(int slots) {
        mRootShift = slots;
    }

    public void setActionWidth(int px) {
        mActionWidth = px;
    }

    public void setActionHeight(int px) {
        mActionHeight = px;
    }

    public void setActionPadding(int px) {
        mActionPadding = px;
    }

    public void setActionsSpacing(int px) {
        mActionsSpacing = px;
    }

    public void setActionNormalBackground(Drawable d) {
        mNormalBackground = d;
    }

    public void setActionSelectedBackground(Drawable d) {
        mSelectedBackground = d;
    }

    public void setAutoCloseable(boolean autoCloseable) {
        mAutoCloseable = autoCloseable;
    }

    public Action buildAction(int id, int iconRes) {
        return new Action(id, ContextCompat.getDrawable(mActivity, iconRes));
    }

    public Action buildAction(int id, Drawable icon) {
        return new Action(id, icon);
    }

    public void addAction(Action action) {
        mRoot.addAction(action);
        // The change appears only after the UI thread runs the posted refresh, and only if the
        // menu is open.
        scheduleRefresh();
    }

    /**
     * Drops every action; the orientation and direction are set again by whoever rebuilds the menu.
     */
    protected void clearActions() {
        mRoot = new Action(ROOT_ID, null);
        scheduleRefresh();
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public boolean hasDisplayPos() {
        return mAnchor != null;
    }

    public void setPosForView(View anchor) {
        mAnchor = anchor;
    }

    public List<View> getDisplayedViews() {
        List<View> views = new ArrayList<>();
        for (ActionInfo info : mDisplayed.values()) {
            views.add(info.view);
            if (info.titleView != null) {
                views.add(info.titleView);
            }
        }
        return views;
    }

    public void showAtPos() {
        if (mAnchor == null) {
            return;
        }
        if (mLayer == null) {
            mLayer = new FrameLayout(mActivity);
            // Positions follow the anchor whenever the window is laid out again.
            mLayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    placeViews();
                }
            });
        }
        // The layer is attached to the content view only when it is not attached already, so
        // calling showAtPos again does not add it twice.
        if (mLayer.getParent() == null) {
            ViewGroup content = mActivity.findViewById(android.R.id.content);
            content.addView(mLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Clears everything displayed, including an open sub-menu, so showing again always starts
        // from the top level.
        removeViews();
        mIsOpen = true;
        // The root's children are laid out from offset 0, 0, which is the anchor's centre.
        showSubActions(mRoot, 0, 0, mRootShift);
        placeViews();
    }

    public void close() {
        // The sub-menu is closed first so the listener gets onActionClosed; removeViews alone
        // clears mOpenAction without that call.
        closeSubMenu();
        removeViews();
        mIsOpen = false;
    }

    public void release() {
        // This work touches views, so it runs on the UI thread, and from any other thread it is
        // posted there.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                close();
                if (mLayer != null && mLayer.getParent() != null) {
                    ((ViewGroup) mLayer.getParent()).removeView(mLayer);
                }
            }
        });
    }

    private void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mUiHandler.post(r);
        }
    }

    /**
     * Actions change in bursts on the background thread; an open menu is shown again once the
     * burst has passed.
     */
    private synchronized void scheduleRefresh() {
        // Any number of calls made before the posted run executes share one refresh.
        if (mRefreshPending) {
            return;
        }
        mRefreshPending = true;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MenuManager.this) {
                    // Cleared before the rebuild, so actions added from here on post a fresh
                    // refresh.
                    mRefreshPending = false;
                }
                if (mIsOpen) {
                    // The rebuild shows only the top level again; an open sub-menu is not
                    // restored.
                    close();
                    showAtPos();
                }
            }
        });
    }

    private void showSubActions(Action parent, float x, float y, int shift) {
        boolean horizontal = parent.getOrientation() == 1;
        int dir = parent.getExpansionDirection();
        // The orientation alone picks the axis and the direction picks only the sign. Directions 0
        // and 3 go negative (left or up) and 1 and 2 positive, so a horizontal row with direction
        // 1 still runs to the right.
        int sign = (dir == 0 || dir == 3) ? -1 : 1;
        // The step is the largest of the default size and every sub-action's size along that axis,
        // plus the spacing, so no item overlaps its neighbour along the axis.
        int step = horizontal ? mActionWidth : mActionHeight;
        for (Action a : parent.getSubActions()) {
            step = Math.max(step, horizontal ? width(a) : height(a));
        }
        step += mActionsSpacing;
        int i = shift;
        for (Action a : parent.getSubActions()) {
            // Example: a vertical menu with direction 1, height 100, spacing 10 and shift 1 places
            // three items at y offsets 110, 220 and 330 below the parent's centre.
            float d = sign * step * i++;
            addView(a, horizontal ? x + d : x, horizontal ? y : y + d);
        }
    }

    private void addView(final Action action, float x, float y) {
        final ImageView view = new ImageView(mActivity);
        view.setPadding(mActionPadding, mActionPadding, mActionPadding, mActionPadding);
        view.setImageDrawable(copy(iconOf(action)));
        // Only the child that is its parent's selected action gets the selected background; the
        // root never gets a selection here, so top-level items start with the normal one.
        view.setBackground(copy(isSelected(action) ? mSelectedBackground : mNormalBackground));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionViewClick(action, view);
            }
        });
        mLayer.addView(view, new FrameLayout.LayoutParams(width(action), height(action), Gravity.TOP | Gravity.LEFT));

        TextView title = null;
        if (action.getTitle() != null) {
            title = new TextView(mActivity);
            title.setText(action.getTitle());
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setSingleLine(true);
            // The title is twice as wide as the button and placeViews centres it below the button,
            // so text a little wider than the button still fits on one line.
            mLayer.addView(title, new FrameLayout.LayoutParams(2 * width(action), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }
        mDisplayed.put(action, new ActionInfo(view, title, x, y));
        if (mListener != null) {
            mListener.onActionViewCreated(action, view);
        }
    }

    private void placeViews() {
        if (mAnchor == null || mLayer == null) {
            return;
        }
        int[] a = new int[2];
        int[] l = new int[2];
        mAnchor.getLocationInWindow(a);
        mLayer.getLocationInWindow(l);
        // Both locations are window coordinates, so their difference gives the anchor's centre
        // inside the layer, whatever views lie between them.
        float cx = a[0] - l[0] + mAnchor.getWidth() / 2f;
        float cy = a[1] - l[1] + mAnchor.getHeight() / 2f;
        for (Map.Entry<Action, ActionInfo> e : mDisplayed.entrySet()) {
            ActionInfo info = e.getValue();
            int w = width(e.getKey()), h = height(e.getKey());
            // Example: an anchor at window 500, 800 sized 100 by 100, with the layer at 0, 0,
            // gives a centre of 550, 850; an item 100 high at mY 110 gets translationY 850 + 110 -
            // 50 = 910.
            info.view.setTranslationX(cx + info.mX - w / 2f);
            info.view.setTranslationY(cy + info.mY - h / 2f);
            if (info.titleView != null) {
                // Shifted by a full width because the title is two widths wide, which centres it;
                // its top sits on the button's bottom edge.
                info.titleView.setTranslationX(cx + info.mX - w);
                info.titleView.setTranslationY(cy + info.mY + h / 2f);
            }
        }
    }

    private void onActionViewClick(Action action, View view) {
        Action parent = action.getParent();
        // An action with children only toggles: clicking the open one closes it, and clicking
        // another closes the open one and opens this one. Auto-close does not apply here.
        if (!action.getSubActions().isEmpty()) {
            boolean wasOpen = action == mOpenAction;
            closeSubMenu();
            if (!wasOpen) {
                openSubMenu(action);
            }
            return;
        }
        // A leaf whose parent is a pick-one sub-menu becomes that parent's choice; top-level
        // leaves and items of mode 1 menus are reported as clicks.
        if (parent != null && parent.getId() != ROOT_ID && parent.getMode() == 0) {
            parent.setSelectedAction(action);
            closeSubMenu();
            ActionInfo info = mDisplayed.get(parent);
            if (info != null) {
                // The parent's button shows the new choice's icon at once, unless its display mode
                // is 2.
                info.view.setImageDrawable(copy(iconOf(parent)));
            }
            if (mListener != null) {
                mListener.onActionSelected(parent, action);
            }
        } else if (mListener != null) {
            mListener.onActionClick(action, view);
        }
        if (mAutoCloseable) {
            close();
        }
    }

    private void openSubMenu(Action action) {
        ActionInfo info = mDisplayed.get(action);
        // An action that is not on screen cannot open, because its offset is needed to place the
        // children.
        if (info == null) {
            return;
        }
        mOpenAction = action;
        info.view.setBackground(copy(mSelectedBackground));
        // Children are placed from the parent's own offset and start one slot away, following the
        // parent's orientation and direction.
        showSubActions(action, info.mX, info.mY, 1);
        placeViews();
        if (mListener != null) {
            mListener.onActionOpened(action, info);
        }
    }

    private void closeSubMenu() {
        Action action = mOpenAction;
        if (action == null) {
            return;
        }
        mOpenAction = null;
        for (Action sub : action.getSubActions()) {
            removeView(sub);
        }
        ActionInfo info = mDisplayed.get(action);
        if (info != null) {
            info.view.setBackground(copy(mNormalBackground));
            if (mListener != null) {
                mListener.onActionClosed(action, info);
            }
        }
    }

    private void removeViews() {
        // Iterates over a copy because removeView takes entries out of mDisplayed.
        for (Action a : new ArrayList<>(mDisplayed.keySet())) {
            removeView(a);
        }
        mOpenAction = null;
    }

    private void removeView(Action action) {
        // An action that is not displayed is ignored, so closing twice does nothing more.
        ActionInfo info = mDisplayed.remove(action);
        if (info == null) {
            return;
        }
        mLayer.removeView(info.view);
        if (info.titleView != null) {
            mLayer.removeView(info.titleView);
        }
    }

    private Drawable iconOf(Action action) {
        Action selected = action.getSelectedAction();
        // A menu with a choice shows the chosen icon unless display mode 2 keeps its own; with no
        // choice it shows its own icon.
        return selected != null && action.getDisplayMode() != 2 ? selected.getIcon() : action.getIcon();
    }

    private boolean isSelected(Action action) {
        return action.getParent() != null && action.getParent().getSelectedAction() == action;
    }

    private int width(Action a) {
        return a.getSize() != null ? a.getSize().width() : mActionWidth;
    }

    private int height(Action a) {
        return a.getSize() != null ? a.getSize().height() : mActionHeight;
    }

    // A drawable draws in one view at a time, so each view gets its own copy.
    private static Drawable copy(Drawable d) {
        if (d == null || d.getConstantState() == null) {
            return d;
        }
        // mutate gives the copy a state of its own, so changing one button's drawable leaves the
        // others alone. A null drawable, or one without a constant state, is returned as is and
        // then shared.
        return d.getConstantState().newDrawable().mutate();
    }
}
