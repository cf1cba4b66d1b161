/*
 * Supplies the app-specific values that the AbsAppValues base type asks for, such as the log tag,
 * type code, ad identifiers, broadcast action names, database name and resource IDs. Each override
 * returns a constant, so repeated calls always give the same result. One shared instance is
 * reached through getInstance, and a nested holder class creates it lazily.
 */
package com.galderio.ShabbosAlarm.settings;

import com.jalribex.alarmbase.settings.AbsAppValues;
import com.galderio.ShabbosAlarm.R;

/**
 * This class contains all the values that may or are set by a developer. Every value here needs to
 * be inputted by the developer.
 *
 */
public class AppValues extends AbsAppValues {

    /**
     * Private, so the only instance is the one the Singleton holder creates; callers go through
     * getInstance.
     */
    private AppValues() { }
    @Override
    public String getAppLogTag() {
        return "Shabbos Alarm";
    }

    @Override
    public String getAppType() {
        return "sa";
    }

    @Override
    public String getAlarmListAdmobId() {
        return "ca-app-pub-0000000000000000/0000000001";
    }
    @Override
    public String getPreferenceAdmobId() {
        return "ca-app-pub-0000000000000000/0000000002";
    }

    @Override
    public String getBackupManagerAdmobId() {
        return "ca-app-pub-0000000000000000/0000000003";
    }

    @Override
    public String getDurationManagerAdmobId() {
        return "ca-app-pub-0000000000000000/0000000004";
    }

    @Override
    public String getPlaylistManagerAdmobId() {
        return "ca-app-pub-0000000000000000/0000000005";
    }

    @Override
    public String getAlarmGoneOffAdmobId() {
        return "ca-app-pub-0000000000000000/0000000006";
    }

    /**
     * These action strings begin with the app's package name, which keeps them distinct from
     * broadcast actions of other apps.
     */
    @Override
    public String getAlarmAlertAction() {
        return "com.galderio.ShabbosAlarm.ALARM_ALERT";
    }

    @Override
    public String getAlarmRestoredFromBackupAction() {
        return "com.galderio.ShabbosAlarm.ALARM_RESTORED_FROM_BACKUP";
    }

    @Override
    public String getAlarmKilledAction() {
        return "com.galderio.ShabbosAlarm.ALARM_KILLED";
    }

    @Override
    public String getDbName() {
        return "ShabbosAlarmDB";
    }


    /**
     * The first call loads the Singleton class, and JVM class initialization builds the instance
     * then, exactly once, with no explicit locking; every caller gets the same object.
     */
    public static AppValues getInstance() {
        return Singleton.instance;
    }

    /**
     * Returns an integer resource ID from the generated R class, not the text itself.
     */
    @Override
    public int getAppNameRes() {
        return R.string.app_name;
    }

    @Override
    public int getAppIconRes() {
        return R.drawable.shabbos_alarm_launcher;
    }

    private static class Singleton {

        private static AppValues instance = new AppValues();
    }

    /**
     * These methods return fixed opaque strings exactly as written, and changing any character
     * changes the value the base type receives.
     */
    @Override
    public String get641() {
        return "kxqM+DFHOqfwUoAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM";
    }

    @Override
    public String get642() {
        return "anO2ApCVZbCl/BV3LNLA0aeyL5+9PAm3qbP3CDPXY9XWE5W+y+arSuCNiRIYyUyF";
    }

    @Override
    public String get643() {
        return "tj8r/hm8E+VsL7n/M+FoJYIa/yFQ9C7wweomm4pEhYo+IKVHUTC2JrdC5YYckmpirOqDxt9LXSdhD8WvX4euxECOZ1oz/GovCqxprX5Pn5Dojz6PpPTANjwzHn";
    }

    @Override
    public String get644() {
        return "ccGHuUYsODqPsaMfr1OAcqal+EMvDbTfP2aArlSCbKBdsPIyUHl+C72VIR531sWf8An7NIL08k2nu9LQ0W31";
    }

    @Override
    public String get645() {
        return "BAQADIQWW5wcoJgi1YsdKju4osbVbIJ3rpXXkyRYgpKfvNKiOLZBWJUsI/WYGzSt";
    }
}
