package com.zalneno.exception.base;

/**
 * Unchecked wrapper that carries the business message, an optional error code and the tracking id
 * of the log entry.
 */
public class ApplicationException extends RuntimeException
{
	private String errorCode;

	private String errorUUid;

	/**
	 * Error code and tracking id start null and are set after construction, as OrderService does
	 * for the code.
	 */
	public ApplicationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorUUid()
	{
		return errorUUid;
	}

	public void setErrorUUid(String errorUUid)
	{
		this.errorUUid = errorUUid;
	}

}
