/*
 * Widget collection service that returns a new ExpenseRemoteViewsFactory, built on the application
 * context, for each view-factory request the system makes.
 */
package com.valvotix.visioncomponent.Widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ExpenseWidgetRemoteViewsService extends RemoteViewsService {


    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ExpenseRemoteViewsFactory(this.getApplicationContext(), intent);
    }

}
