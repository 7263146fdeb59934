/*
 * Checks the rules of rules-context.xml directly through findMatchingRule and through an
 * ExceptionInterceptor on a bare proxy. Stack-trace rules are tried by depth, deepest first,
 * before type-only rules. Error-code rules match by code alone, and a rule message must occur
 * inside the exception's message. A last test expects a context with a bad businessInfo type to
 * fail while parsing.
 */
package com.zalneno.exception;

import static com.zalneno.exception.config.beanDefinition.ExceptionDefinitionRegister.findMatchingRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalneno.exception.aop.interceptor.ExceptionInterceptor;
import com.zalneno.exception.base.ApplicationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The rules of rules-context.xml: their order, how each criterion matches, and the messages the
 * interceptor gives when a rule does not decide.
 */
public class ExceptionRulesTest
{
	private ClassPathXmlApplicationContext context;

	@Before
	public void startContext()
	{
		context = new ClassPathXmlApplicationContext("com/zalneno/exception/rules-context.xml");
		// Starting registers the rules that findMatchingRule and the interceptor read, so every
		// test depends on it.
		context.start();
	}

	@After
	public void stopContext()
	{
		context.stop();
		context.close();
	}

	/**
	 * Replaces the stack with one frame per name, split at the last dot: "shop.Cart.pay" becomes
	 * class shop.Cart, method pay, with no file and line -1.
	 */
	private static Throwable thrownAt(Throwable ex, String... frames)
	{
		StackTraceElement[] stack = new StackTraceElement[frames.length];
		for (int i = 0; i < frames.length; i++)
		{
			int dot = frames[i].lastIndexOf('.');
			stack[i] = new StackTraceElement(frames[i].substring(0, dot), frames[i].substring(dot + 1), null, -1);
		}
		ex.setStackTrace(stack);
		return ex;
	}

	/**
	 * Wraps a Runnable that throws the given exception in a proxy advised by the interceptor and
	 * returns what the proxy throws.
	 */
	private static ApplicationException intercept(final RuntimeException ex)
	{
		ProxyFactory proxyFactory = new ProxyFactory((Runnable) () -> {
			throw ex;
		});
		proxyFactory.addAdvice(new ExceptionInterceptor());
		try
		{
			((Runnable) proxyFactory.getProxy()).run();
		}
		catch (ApplicationException e)
		{
			return e;
		}
		fail("no ApplicationException");
		return null;
	}

	@Test
	public void deeperStackRulesComeBeforeShallowerAndTypeOnlyRules()
	{
		// The three-frame stack also fits the one-frame rule, yet "deep" wins because deeper rules
		// come first.
		assertEquals("deep", findMatchingRule(
				thrownAt(new IllegalStateException(), "shop.Cart.pay", "shop.Cart.checkout", "shop.Web.post")));
		assertEquals("shallow", findMatchingRule(thrownAt(new IllegalStateException(), "shop.Cart.pay")));
		// shop.Cart.view matches neither stack rule, so the type-only rule answers.
		assertEquals("type only", findMatchingRule(thrownAt(new IllegalStateException(), "shop.Cart.view")));
	}

	@Test
	public void errorCodeRulesMatchOnlyByCode()
	{
		ApplicationException coded = new ApplicationException(null, null);
		coded.setErrorCode("E1");
		assertEquals("by code", findMatchingRule(coded));
		coded.setErrorCode("E9");
		// A code with no rule gives null; type or message do not decide it.
		assertNull(findMatchingRule(coded));
	}

	@Test
	public void ruleMessageMustOccurInTheExceptionMessage()
	{
		assertEquals("any message", findMatchingRule(new IllegalArgumentException()));
		// "division" matches because its rule message occurs in "/ by zero"; "overflow" and a null
		// message match nothing.
		assertEquals("division", findMatchingRule(new ArithmeticException("/ by zero")));
		assertNull(findMatchingRule(new ArithmeticException("overflow")));
		assertNull(findMatchingRule(new ArithmeticException()));
	}

	@Test
	public void applicationExceptionKeepsItsOwnMessage()
	{
		ApplicationException own = new ApplicationException("own text", null);
		ApplicationException caught = intercept(own);
		// The same instance comes back with its own text, but it is given a tracking id.
		assertSame(own, caught);
		assertEquals("own text", caught.getMessage());
		assertNotNull(caught.getErrorUUid());
	}

	@Test
	public void genericMessageWhenNoRuleOrABlankRuleMatches()
	{
		assertEquals("业务处理失败，异常原因不详！", intercept(new NullPointerException()).getMessage());
		// NullPointerException has no rule; the other matches a rule with a blank message, and
		// both get the generic message.
		assertEquals("业务处理失败，异常原因不详！", intercept(new UnsupportedOperationException()).getMessage());
	}

	@Test
	public void businessInfoTypeOtherThanTextOrResourceIsRefusedNamingTheRule()
	{
		try
		{
			new ClassPathXmlApplicationContext("com/zalneno/exception/bad-context.xml");
			fail("context loaded");
		}
		catch (BeanDefinitionParsingException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("businessInfo的属性必须为'text'或'resource'"));
			// The error must name the offending rule by its id.
			assertTrue(e.getMessage(), e.getMessage().endsWith("Exception 'badRule'"));
		}
	}

}
