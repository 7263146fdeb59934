/*
 * Supplies a rule's business message text by resolving businessInfoKey through the application
 * context's message lookup, using the context Spring injects. Because isSingleton returns true,
 * Spring asks for the text once and reuses it.
 */
package com.zalneno.exception.config.beanDefinition;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class BusinessInfoFactoryBean implements ApplicationContextAware, FactoryBean
{
	private ApplicationContext applicationContext;

	private String businessInfoKey;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}

	public void setBusinessInfoKey(String businessInfoKey)
	{
		this.businessInfoKey = businessInfoKey;
	}

	public String getBusinessInfoKey()
	{
		return businessInfoKey;
	}

	public Object getObject() throws Exception
	{
		// No message arguments and a null locale are passed, and Spring's getMessage throws
		// NoSuchMessageException when the key has no message.
		return this.applicationContext.getMessage(businessInfoKey, null, null);
	}

	public Class<?> getObjectType()
	{
		return String.class;
	}

	public boolean isSingleton()
	{
		return true;
	}

}
