/*
 * Application subclass that hands this app's fixed settings to the inherited AlarmApplication
 * behaviour by returning the shared AppValues instance.
 */
package com.galderio.ShabbosAlarm.app;

import com.jalribex.alarmbase.app.AlarmApplication;
import com.galderio.ShabbosAlarm.settings.AppValues;

public class ShabbosAlarmApplication extends AlarmApplication {

    @Override
    public AppValues getAppValues() {
        return AppValues.getInstance();
    }

}
