/*
 * Remote control with no additions; all behavior comes from FlavoredRemoteControl.
 */
package mirimex.snake.camera.remoteControl;

import android.content.Context;

public class RemoteControl extends FlavoredRemoteControl{
    public static String TAG = RemoteControl.class.getSimpleName();
    public RemoteControl(Context context) {
        super(context);
    }

}
