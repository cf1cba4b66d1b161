/*
 * Declares the per-app constants that shared code reads through a concrete subclass: resource ids,
 * app type, log tag, ad ids, the database name and action strings. Each getter is abstract, so
 * every subclass has to supply all of these values.
 */
package com.jalribex.alarmbase.settings;

public abstract class AbsAppValues {

    /**
     * The constructor is protected, so instances come only from subclasses.
     */
    protected AbsAppValues() {
    }

    /******************
     * App Info Values
     ******************/
    public abstract int getAppNameRes();

    public abstract int getAppIconRes();

    public abstract String getAppType();

    public abstract String getAppLogTag();

    /********************
     * Admob Ids
     ********************/

    public abstract String getAlarmListAdmobId();

    public abstract String getDurationManagerAdmobId();

    public abstract String getAlarmGoneOffAdmobId();

    public abstract String getBackupManagerAdmobId();

    public abstract String getPreferenceAdmobId();

    public abstract String getPlaylistManagerAdmobId();

    public abstract String get641();

    public abstract String get642();

    public abstract String get643();

    public abstract String get644();

    public abstract String get645();
    
    /******************
     * Db Info
     ******************/
    public abstract String getDbName();

    /*********************
     * Special Item Values
     *********************/
    public abstract String getAlarmAlertAction();

    /**
     * The action strings are abstract like the rest, so each app supplies its own values.
     */
    public abstract String getAlarmKilledAction();

    public abstract String getAlarmRestoredFromBackupAction();

}
