package mirimex.snake.camera.camera1;

import mirimex.snake.camera.App;
import mirimex.snake.camera.utils.Size;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@TargetApi(14)
public class Util1 {

    /**
     * Works on local copies of 'src' and 'removeList'; the arguments are left unchanged.
     */
    public static void RemoveItemsByValue(List<String> src, List<String> removeList, List<String> result) {

        List<String> srcList = new ArrayList<>(src);
        List<String> set2List = new ArrayList<>(removeList);

        Iterator<String> iter = set2List.iterator();
        while(iter.hasNext()) {
            String item = iter.next();
            if(result.contains(item)){
                srcList.remove(set2List.indexOf(item));
                iter.remove();
            }
        }
    }



    /**
     * Uses the application context, so no Activity is needed; the size is in pixels for the
     * display's current rotation.
     */
    public static Size getDisplaySize() {

        Point size = new Point();
        WindowManager windowManager =
                (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        return new Size(size.x, size.y);
    }

}
