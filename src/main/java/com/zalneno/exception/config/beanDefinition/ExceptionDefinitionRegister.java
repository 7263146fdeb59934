/*
 * Holds the exception-handling rules parsed from XML and answers which business message applies to
 * a thrown exception. findMatchingRule first honours an ApplicationException's own non-blank
 * message, then matches its error code against error-code rules. Failing that, it matches the
 * exception's class name, message and top stack frames against the rules without an error code.
 * The position of each rule, set in onApplicationEvent, decides precedence: error-code rules go to
 * the front, and stack-trace rules are ordered deepest first, ahead of rules without a stack
 * trace.
 */
package com.zalneno.exception.config.beanDefinition;

import com.zalneno.exception.base.ApplicationException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.context.event.ContextStoppedEvent;

/**
 * Each rule bean adds itself to a shared static copy-on-write list on context start, and removes
 * itself on stop; lookups scan a snapshot of the list in order and the first match wins.
 */
public class ExceptionDefinitionRegister extends ExceptionDefinition implements ApplicationListener
{
	/**
	 * 注册器
	 */
	private static List<ExceptionDefinitionRegister> exceptionDefinitionRegistry = null;

	/**
	 * Creates the list lazily under the class lock, and onApplicationEvent reads the field
	 * directly only after it has called this getter once.
	 */
	private static synchronized List<ExceptionDefinitionRegister> getExceptionDefinitionRegistry()
	{
		if (exceptionDefinitionRegistry == null)
		{
			exceptionDefinitionRegistry = new CopyOnWriteArrayList<ExceptionDefinitionRegister>();
		}
		return exceptionDefinitionRegistry;
	}

	/**
	 * 在异常定义注册器中找到匹配抛出异常的规则
	 */
	public static String findMatchingRule(Throwable ex)
	{
		String businessInfo = null;
		String errorCode = null;

		if (ex instanceof ApplicationException)
		{
			if (ex.getMessage() != null && !ex.getMessage().trim().equals(""))
			{
				return ex.getMessage();
			}
			if (((ApplicationException) ex).getErrorCode() != null
					&& !((ApplicationException) ex).getErrorCode().trim().equals(""))
			{
				errorCode = ((ApplicationException) ex).getErrorCode();
			}
			// With a null error code this lookup finds nothing, because no rule code equals null,
			// so the search falls through to matching by type, message and stack.
			businessInfo = getExceptionBusinessInfo(errorCode);
		}
		if (businessInfo == null)
		{
			businessInfo = getExceptionBusinessInfo(ex);
		}
		return businessInfo;
	}

	private static String getExceptionBusinessInfo(Throwable e)
	{

		String expType = e.getClass().getName();
		String expMessage = e.getMessage();
		StackTraceElement[] expStackTraceElement = e.getStackTrace();
		boolean matched;
		for (ExceptionDefinitionRegister ed : getExceptionDefinitionRegistry())
		{
			// Rules that carry an error code are matched only by code, never here.
			if (ed.getErrorCode() == null)
			{
				matched = matchExpType(ed.getType(), expType);
				if (!matched)
					continue;
				matched = matchExpMessage(ed.getMessage(), expMessage);
				if (!matched)
					continue;
				matched = matchStackTrace(ed.getStackTrace(), expStackTraceElement);
				if (!matched)
					continue;
				// 找到了匹配的规则
				return (String) ed.getBusinessInfo();
			}
		}
		return null;
	}

	private static String getExceptionBusinessInfo(String errorCode)
	{
		for (ExceptionDefinitionRegister edr : getExceptionDefinitionRegistry())
		{
			if (edr.getErrorCode() != null && edr.getErrorCode().equals(errorCode))
			{
				return (String) edr.getBusinessInfo();
			}
		}
		return null;
	}

	public void onApplicationEvent(ApplicationEvent event)
	{
		if (event instanceof ContextStartedEvent)
		{
			if (!getExceptionDefinitionRegistry().contains(this))
			{
				// The first rule registered and every error-code rule go to the front.
				if (exceptionDefinitionRegistry.size() == 0 || this.getErrorCode() != null)
				{
					exceptionDefinitionRegistry.add(0, this);
				}
				else
				{
					// A rule without a stack trace is the least specific kind and is appended at
					// the end.
					if (this.getStackTrace() == null)
					{
						exceptionDefinitionRegistry.add(this);
						return;
					}
					int thisStackTraceDepth = this.getStackTrace().length;
					//最初认为此栈规则的深度（匹配监测）在注册器中的位置最小（最小值为all），当查到了更深的栈，结束循环，开始插入
					int currentStackTraceDepth = 0;
					boolean inserted = false;
					// Example: for a registry of [code rule, depth 3, depth 1, no-stack rule] and
					// a new rule of depth 2, index 0 is skipped because it has a code, index 1
					// fails since 2 > 3 is false, and the rule is inserted at index 2. Deeper,
					// more specific stacks are thus tried first.
					for (int i = 0; i < exceptionDefinitionRegistry.size(); i++)
					{
						if (exceptionDefinitionRegistry.get(i).getStackTrace() != null)
						{
							currentStackTraceDepth = exceptionDefinitionRegistry.get(i).getStackTrace().length;
							if (thisStackTraceDepth > currentStackTraceDepth)
							{
								exceptionDefinitionRegistry.add(i, this);
								inserted = true;
								break;
							}
						}
						else if (exceptionDefinitionRegistry.get(i).getErrorCode() == null)
						{
							exceptionDefinitionRegistry.add(i, this);
							return;
						}
					}
					if (!inserted)
					{
						// Reached when every existing stack rule is at least as deep as this one,
						// so the rule is appended.
						exceptionDefinitionRegistry.add(this);
					}
				}
			}
		}
		else if (event instanceof ContextStoppedEvent)
		{
			// Stopping the context removes the rule, and a later start registers it again.
			if (getExceptionDefinitionRegistry().contains(this))
			{
				exceptionDefinitionRegistry.remove(this);
			}
		}
	}

	/**
	 * 判断注册器规则的异常types与抛出的异常types是否匹配
	 */
	private static boolean matchExpType(String rule, String expType)
	{
		boolean matched = true;
		// Matching uses the exact class name, so a rule for a type does not match its subclasses,
		// while a null rule type matches any exception.
		if ((rule != null) && !rule.equals(expType))
		{
			matched = false;
		}
		return matched;
	}

	/**
	 * 判断注册器中的异常规则的栈信息与抛出的栈信息是否匹配
	 */
	private static boolean matchStackTrace(String[] rule, StackTraceElement[] expStackTraceElement)
	{
		boolean matched = true;
		if (rule != null)
		{
			// Example: the rule ["a.B.run", "a.C.call"] matches only if the top frame is a.B.run
			// and the next one is a.C.call. Deeper frames are ignored, and an empty rule matches
			// every stack.
			for (int i = 0; i < rule.length; i++)
			{
				// 实际栈没这么深，也是失败的情况
				if (i >= expStackTraceElement.length)
				{
					matched = false;
					break;
				}
				String methodLabel = expStackTraceElement[i].getClassName() + '.'
						+ expStackTraceElement[i].getMethodName();
				if (!rule[i].equals(methodLabel))
				{
					matched = false;
					break;
				}
			}
		}
		return matched;
	}

	/**
	 * 判断注册器规则的异常Message与抛出的异常Message是否匹配
	 */
	private static boolean matchExpMessage(String rule, String expMessage)
	{
		boolean matched = true;
		// A rule without a message matches any exception message, null included; otherwise the rule
		// text must occur within the message.
		if (rule != null && (expMessage == null || expMessage.indexOf(rule) < 0))
		{
			matched = false;
		}
		return matched;
	}
}
