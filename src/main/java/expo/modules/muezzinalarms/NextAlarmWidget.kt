/*
 * Redraws the widget on the system's update broadcasts and on the refresh alarms that
 * WidgetRefresher.schedule sets, which arrive here with ACTION_REFRESH.
 */
package expo.modules.muezzinalarms

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

/** Home-screen widget showing the next stored alarm; [WidgetRefresher] draws it. */
class NextAlarmWidget : AppWidgetProvider() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == WidgetRefresher.ACTION_REFRESH) {
      WidgetRefresher.requestUpdate(context)
    } else {
      super.onReceive(context, intent)
    }
  }

  /**
   * Every placed widget is redrawn, not only the given ids.
   */
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
      WidgetRefresher.requestUpdate(context)
}
