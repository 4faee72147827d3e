/*
 * Watches a directory tree for file events. setup stores the root and mask, and startWatching
 * walks the tree breadth first, starting one DirObserver per directory. Each observer filters its
 * events by the mask and passes them, with the full path, to the listeners. setup must run before
 * startWatching, since each observer takes the path and mask when it is created.
 */
package mirimex.snake.camera.utils;

import android.os.FileObserver;

import com.privenex.taflib.types.WeakArrayList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One FileObserver per directory of a tree (as it is when watching starts); events matching the
 * mask reach the listeners with the full path of the file.
 */
public class RecursiveFileObserver {
    public static String TAG = RecursiveFileObserver.class.getSimpleName();

    public interface Listener {
        void onEvent(int event, String path);
    }

    private String mPath;
    private int mMask;
    private final List<FileObserver> mObservers = new ArrayList<>();
    private final WeakArrayList<Listener> mListeners = new WeakArrayList<>();

    public void setup(String path, int mask) {
        mPath = path;
        mMask = mask;
    }

    public void addListener(Listener listener) {
        mListeners.addUnique(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public synchronized void startWatching() {
        // Stopping first means repeated calls never leave older observers running.
        stopWatching();
        List<File> dirs = new ArrayList<>();
        dirs.add(new File(mPath));
        // The list grows while it is walked, so subdirectories found here are visited later in the
        // same loop.
        for (int i = 0; i < dirs.size(); i++) {
            File dir = dirs.get(i);
            FileObserver observer = new DirObserver(dir.getAbsolutePath());
            observer.startWatching();
            mObservers.add(observer);
            File[] children = dir.listFiles();
            // listFiles returns null for a path that can't be read or isn't a directory; that path
            // is still observed, but not descended into.
            if (children == null) continue;
            for (File child : children) {
                if (child.isDirectory()) dirs.add(child);
            }
        }
    }

    public synchronized void stopWatching() {
        for (FileObserver observer : mObservers)
            observer.stopWatching();
        mObservers.clear();
    }

    private class DirObserver extends FileObserver {
        private final String mDir;

        DirObserver(String dir) {
            super(dir, mMask);
            mDir = dir;
        }

        @Override
        public void onEvent(int event, String path) {
            // Drops flag bits such as IN_ISDIR, so listeners can compare with the event constants.
            int type = event & FileObserver.ALL_EVENTS;
            if ((type & mMask) == 0) return;
            // A null path means the event concerns the watched directory itself.
            String fullPath = path == null ? mDir : mDir + File.separator + path;
            for (Listener listener : mListeners)
                listener.onEvent(type, fullPath);
        }
    }
}
