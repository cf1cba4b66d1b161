package com.jalribex.alarmbase.background;

/**
 * Result of a manager operation. A new result is a success with no value. A Boolean false value
 * marks an error, but getResult still returns that false.
 */
public class TaskResult<T> implements Result<T> {
	private boolean success = true;
	private String message;
	private T result;

	public TaskResult() {
	}

	public TaskResult(T result) {
		this(result, null);
	}

	public TaskResult(T result, String message) {
		this.result = result;
		this.message = message;
		this.success = !(result instanceof Boolean && !((Boolean) result));
	}

	/**
	 * Marks an error with no value and returns this.
	 */
	public TaskResult<T> setError(String message) {
		success = false;
		this.message = message;
		result = null;
		return this;
	}

	public TaskResult<T> setSuccess(T result, String message) {
		success = true;
		this.result = result;
		this.message = message;
		return this;
	}

	@Override
	public boolean isSuccess() {
		return success;
	}

	@Override
	public boolean isPartial() {
		return false;
	}

	@Override
	public boolean isError() {
		return !success;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public T getResult() {
		return result;
	}
}
