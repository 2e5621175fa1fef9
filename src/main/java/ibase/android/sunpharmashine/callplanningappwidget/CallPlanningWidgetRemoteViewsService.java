/*
 * Supplies the call-planning widget's list by returning a new CallPlanningWidgetFactory, built on
 * the application context, on each call.
 */
package ibase.android.sunpharmashine.callplanningappwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CallPlanningWidgetRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CallPlanningWidgetFactory(this.getApplicationContext());
    }


}
