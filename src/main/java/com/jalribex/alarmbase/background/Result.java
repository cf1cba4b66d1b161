/*
 * Outcome of a background operation: status flags, a message and a typed value.
 */
package com.jalribex.alarmbase.background;

public interface Result<T> {
  public boolean isSuccess();

  public boolean isPartial();

  public boolean isError();

  public String getMessage();

  public T getResult();
}
