/*
 * Hands the widget list a WidgetListFactory built with the application context and the binding
 * intent.
 */
package ibase.android.sunpharmashine.AppWidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MyWidgetRemoteViewsService extends RemoteViewsService {


    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory(getApplicationContext(), intent);
    }

}
