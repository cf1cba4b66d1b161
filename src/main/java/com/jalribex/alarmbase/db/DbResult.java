/*
 * Carries the outcome of a database call: a success flag, a partial flag, a message and an
 * optional payload. AlarmsDb methods create one, pass it to DbHelper.getDbWrapper, and then update
 * it through setters that return this for chaining.
 */
package com.jalribex.alarmbase.db;

import com.jalribex.alarmbase.background.Result;
import com.jalribex.android.utils.Logger;

public class DbResult <T> implements Result<T> {
    /**
     * Starts true, so a new result counts as a success until setError runs.
     */
    private boolean success = true;
    private boolean partial = false;
    private String message;
    private T result;

    DbResult() { }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public boolean isError() {
        return !success;
    }

    @Override
    public boolean isPartial() {
        return partial;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public T getResult() {
        return result;
    }

    /**
     * Called by getDbWrapper when the database can't be acquired; turning this result into an
     * error makes callers skip their work.
     */
    void setDbAcquisitionFlag() {
        Logger.e("There was an error acquiring the db somewhere");
        setError("There was an error. Please try again later.");
    }

    DbResult<T> setSuccess(T result) {
        return setSuccess(result, null);
    }

    DbResult<T> setSuccess(T result, String message) {
        success = true;
        this.result = result;
        this.message = message;
        return this;
    }

    /**
     * Also clears the payload, so while success is false getResult returns null.
     */
    DbResult<T> setError(String message) {
        success = false;
        this.message = message;
        result = null;
        return this;
    }

    /**
     * Independent of success: a partial result can still be a success, as in createNewAlarms.
     */
    void setPartial(boolean partial) {
        this.partial = partial;
    }
}
