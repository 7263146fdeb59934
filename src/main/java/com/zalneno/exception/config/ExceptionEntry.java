package com.zalneno.exception.config;

import org.springframework.beans.factory.parsing.ParseState;

/**
 * {@link ParseState.Entry} implementation that exposes a plain String as location.
 */
public class ExceptionEntry implements ParseState.Entry
{

	private final String name;


	/**
	 * The name may be empty when the element has no id.
	 */
	public ExceptionEntry(String name)
	{
		this.name = name;
	}


	@Override
	public String toString()
	{
		return "Exception '" + this.name + "'";
	}

}
