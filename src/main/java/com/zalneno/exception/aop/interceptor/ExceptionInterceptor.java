/*
 * Wraps an intercepted method call so that any Throwable it throws leaves as an
 * ApplicationException tagged with a fresh random tracking id. On failure, doAfterThrowing first
 * looks up a business message from ExceptionDefinitionRegister's rules and fills {n} placeholders
 * from the call's arguments. It then either reuses an incoming ApplicationException or wraps the
 * throwable. Last, it logs the id, the method signature and the arguments together with the
 * exception.
 */
package com.zalneno.exception.aop.interceptor;

import com.zalneno.exception.base.ApplicationException;
import com.zalneno.exception.config.beanDefinition.ExceptionDefinitionRegister;

import java.util.UUID;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExceptionInterceptor implements MethodInterceptor
{

	private static final Log log = LogFactory.getLog(ExceptionInterceptor.class);

	public Object invoke(MethodInvocation methodInvocation) throws Throwable
	{
		try
		{
			return methodInvocation.proceed();
		}
		catch (Throwable ex)
		{
			// Checked exceptions, runtime exceptions and Errors alike are replaced by the
			// ApplicationException built here, which receives the original throwable when it is
			// newly created.
			throw doAfterThrowing(methodInvocation, ex);
		}
	}

	private ApplicationException doAfterThrowing(MethodInvocation methodInvocation, Throwable ex)
	{
		//记住同一个异常的日志标号
		String errorUUid = UUID.randomUUID().toString();
		String businessInfo = getBusinessInfo(methodInvocation, ex);
		// 将抓到的异常与业务处理准则包装到ApplicationException而抛出。
		ApplicationException applicationException = packInfo(errorUUid, businessInfo, ex);
		logExceptionInfo(methodInvocation, applicationException, errorUUid);

		return applicationException;
	}

	private ApplicationException packInfo(String errorUUid, String businessInfo, Throwable ex)
	{

		//本事件的异常处理后，再次被处理。(二次异常)
		if ((ex instanceof ApplicationException) && ex.getMessage() != null && !ex.getMessage().trim().equals(""))
		{
			((ApplicationException) ex).setErrorUUid(errorUUid);
			return (ApplicationException) ex;
		}
		else
		{
			ApplicationException applicationException = new ApplicationException(businessInfo, ex);
			applicationException.setErrorUUid(errorUUid);
			return applicationException;
		}
	}

	private String logExceptionInfo(MethodInvocation methodInvocation, Throwable ex, String errorUUid)
	{
		//获取异常发生的方法
		String methodName = methodInvocation.getMethod().toGenericString();

		//获取参数，多个参数以逗号分隔
		StringBuffer sb = new StringBuffer();
		for (Object o : methodInvocation.getArguments())
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			// A null argument is appended as the text "null".
			sb.append(o);
		}
		String args = sb.toString();
		//要格式化日志的内容
		String formatStr = "\t\n      ";
		//把异常日志进行信息拼装
		sb = new StringBuffer();
		// The error is logged with the ApplicationException rather than the raw throwable, so the
		// log line's tracking id matches the id stored on the exception that is thrown.
		sb.append("异常产生了...").append(formatStr).append("异常跟踪号：").append(errorUUid).append(formatStr)
				.append("异常发生方法：").append(methodName).append(formatStr).append("传递参数值：").append(args);
		//输出错误日志
		log.error(sb, ex);
		return errorUUid;
	}

	private String getBusinessInfo(MethodInvocation methodInvocation, Throwable ex)
	{
		// 根据注册器中异常定义与抛出的异常匹配规则，定义异常的业务处理策略。
		String businessInfo = ExceptionDefinitionRegister.findMatchingRule(ex);
		if (businessInfo == null || businessInfo.trim().equals(""))
		{
			businessInfo = "业务处理失败，异常原因不详！";
		}
		else if (businessInfo.indexOf("{") >= 0 && businessInfo.indexOf("}") >= 0)
		{
			// Only rule texts containing both braces are filled in; for example, "Order {0}
			// failed" with a first argument of 42 becomes "Order 42 failed".
			businessInfo = getFinalBusinessInfo(methodInvocation.getArguments(), businessInfo);
		}
		return businessInfo;
	}

	private String getFinalBusinessInfo(Object[] args, String businessInfoWithParams)
	{
		String finalBusinessInfo = businessInfoWithParams;
		if (args == null)
		{
			return finalBusinessInfo;
		}
		String placeholder;
		for (int i = 0; i < args.length; i++)
		{
			placeholder = "{" + i + "}";
			// Placeholders are numbered from 0 by argument position, and one with no matching
			// argument, such as {2} when only two arguments are passed, stays in the text as
			// written.
			if (finalBusinessInfo.indexOf(placeholder) >= 0)
			{
				finalBusinessInfo = finalBusinessInfo.replace(placeholder, String.valueOf(args[i]));
			}
		}
		return finalBusinessInfo;
	}


}
