/*
 * Binds the exceptions element of this XML namespace to ExceptionBeanDefinitionParser.
 */
package com.zalneno.exception.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class ExceptionNamespaceHandler extends NamespaceHandlerSupport
{

	public void init()
	{
		registerBeanDefinitionParser("exceptions", new ExceptionBeanDefinitionParser());
	}

}
