/*
 * Plain bean for one exception rule, filled from the XML: the exception type, a message, an error
 * code, stack frames and business info.
 */
package com.zalneno.exception.config.beanDefinition;

/**
 * One exception rule as declared in the XML: what to match and the business message to give.
 */
public class ExceptionDefinition
{
	private String type;

	private String message;

	private String errorCode;

	/**
	 * Frames as "class.method" names; the rules tests expect a rule with more frames to be tried
	 * before one with fewer.
	 */
	private String[] stackTrace;

	/**
	 * Parsing is expected to refuse a businessInfo type other than 'text' or 'resource', naming
	 * the rule.
	 */
	private Object businessInfo;

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String[] getStackTrace()
	{
		return stackTrace;
	}

	public void setStackTrace(String[] stackTrace)
	{
		this.stackTrace = stackTrace;
	}

	public Object getBusinessInfo()
	{
		return businessInfo;
	}

	public void setBusinessInfo(Object businessInfo)
	{
		this.businessInfo = businessInfo;
	}

}
