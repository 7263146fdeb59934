/*
 * Exercises the interceptor end to end through example-context.xml. Each test gets a fresh context
 * that is started, so the namespace rules register, and the proxied OrderService is fetched from
 * it. Service failures come back as ApplicationException, and the tests check the message picked
 * from rules or the MessageSource. Stopping the context removes the rules and starting it again
 * brings them back.
 */
package com.zalneno.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalneno.exception.base.ApplicationException;
import com.zalneno.exception.example.OrderService;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The jobs, through the example's XML context: rules from the namespace, the proxied service and
 * the MessageSource.
 */
public class ExceptionInterceptorTest
{
	private ClassPathXmlApplicationContext context;

	private OrderService orderService;

	@Before
	public void startContext()
	{
		context = new ClassPathXmlApplicationContext("com/zalneno/exception/example/example-context.xml");
		// Without start() the rules are not registered and every call gets the generic fallback
		// message.
		context.start();
		orderService = context.getBean("orderService", OrderService.class);
	}

	@After
	public void stopContext()
	{
		context.stop();
		context.close();
	}

	/**
	 * Returns the ApplicationException the proxy throws; if none is thrown the test fails, so the
	 * null return is never reached.
	 */
	private ApplicationException placeOrder(String item, int quantity) throws IOException
	{
		try
		{
			orderService.placeOrder(item, quantity);
		}
		catch (ApplicationException e)
		{
			return e;
		}
		fail("no ApplicationException");
		return null;
	}

	@Test
	public void textRuleFillsArgumentsKeepsCauseAndSetsTrackingId() throws IOException
	{
		// Quantity 0 trips the first check in OrderService, so the cause stays the raw
		// IllegalArgumentException and the rule's text gets "A7" and 0 filled in.
		ApplicationException e = placeOrder("A7", 0);
		assertEquals("Order A7: quantity 0 is not allowed", e.getMessage());
		assertTrue(e.getCause() instanceof IllegalArgumentException);
		assertNotNull(e.getErrorUUid());
	}

	@Test
	public void resourceRuleIsResolvedFromMessageSource() throws IOException
	{
		assertEquals("The order book is closed, please try again tomorrow", placeOrder("closed", 1).getMessage());
	}

	@Test
	public void errorCodeRuleMatchesTheCode() throws IOException
	{
		// "sold-out" throws an ApplicationException with no message and code STOCK-EMPTY, so only
		// the code rule can give "Sold out".
		assertEquals("Sold out", placeOrder("sold-out", 1).getMessage());
	}

	@Test
	public void rulesLeaveOnStopAndComeBackOnStart() throws IOException
	{
		// With the rules gone, the same input that gave the filled-in text now gets the generic
		// fallback message.
		context.stop();
		assertEquals("业务处理失败，异常原因不详！", placeOrder("A7", 0).getMessage());
		context.start();
		assertEquals("Order A7: quantity 0 is not allowed", placeOrder("A7", 0).getMessage());
	}

}
