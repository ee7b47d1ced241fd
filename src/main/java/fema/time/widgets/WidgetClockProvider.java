/*
 * Keeps clock home-screen widgets drawn. On each minute tick, time or timezone change, or the
 * app's own periodic update broadcast, it loads every stored clock widget and pushes fresh
 * RemoteViews for those that need redrawing. A system update request redraws all of them, and a
 * size change is saved before one widget is redrawn. Deleting widgets removes their stored rows.
 * Views come from RemoteViewsProvider and settings from the Database singleton.
 */
package fema.time.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import fema.time.MetricsUtils;
import fema.time.database.Database;

import java.util.ArrayList;

public class WidgetClockProvider extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
        
        // super.onReceive runs first so the standard dispatch to onUpdate, onDeleted and the
        // options callback still happens. The time-related actions are handled on top of it.
        if(intent.getAction().equals(Intent.ACTION_TIME_TICK) ||
			intent.getAction().equals(WidgetUpdater.INTENT) ||
			intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) ||
			intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
            
			// Only system time events reschedule, so the alarm's own repeating broadcast never
			// resets its schedule.
			if(!intent.getAction().equals(WidgetUpdater.INTENT)){
                WidgetUpdater.scheduleUpdate(context); // Riallinea l'aggiornamento periodico all'inizio del minuto
            }
			
			ArrayList<Widget> wsList = Database.getInstance(context).widgetLoadAllClockWidget();
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			// A widget is redrawn here only if clockMode is 1, 2 or 4 or alarm is 1. For example,
			// clockMode 3 with alarm 0 keeps its last views.
			for(Widget w : wsList)
				if(w.clockMode == 1 || w.clockMode == 2 ||
                    w.clockMode == 4 || w.alarm == 1)
                {
                    update(awm, w.idWidget, RemoteViewsProvider.getClockWidget(context, w.idWidget, w));
                }
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ArrayList<Widget> wsList = Database.getInstance(context).widgetLoadAllClockWidget();
		for(Widget w : wsList){
			update(appWidgetManager, w.idWidget, RemoteViewsProvider.getClockWidget(context, w.idWidget, w));
		}
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		Database db = Database.getInstance(context);
		// Option sizes arrive in dp and are stored as pixels, with height passed before width.
		// Saving comes first so the reload on the next line sees the new size.
		db.widgetUpgradeClockWidgetSize(appWidgetId, MetricsUtils.DpToPx(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), context), MetricsUtils.DpToPx(newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), context));
		update(appWidgetManager, appWidgetId, RemoteViewsProvider.getClockWidget(context, appWidgetId, db.widgetLoadClockWidget(appWidgetId)));
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}
	
	/**
	 * A null view set from the provider is skipped instead of being sent to the widget host.
	 */
	private void update(AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews v){
		if(v != null) appWidgetManager.updateAppWidget(appWidgetId, v);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Each removed id drops its stored settings row.
		Database db = Database.getInstance(context);
		for(int id : appWidgetIds)
			db.widgetDeleteClockWidget(id);
		super.onDeleted(context, appWidgetIds);
	}
}
