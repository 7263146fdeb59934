package com.zalneno.exception.example;

import com.zalneno.exception.base.ApplicationException;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads example-context.xml, starts it so that its rules register, and prints what a caller of the
 * proxied OrderService gets for inputs that hit each rule and one that hits none.
 */
public class ExceptionExample
{

	public static void main(String[] args) throws Exception
	{
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				"com/zalneno/exception/example/example-context.xml");
		// Without start the rules are not registered and every call gets the generic message.
		context.start();
		OrderService orderService = context.getBean("orderService", OrderService.class);
		// The last input passes every check and reaches the IOException, which no rule covers.
		Object[][] inputs = { { "A7", 0 }, { "closed", 1 }, { "sold-out", 2 }, { "B9", 3 } };
		for (Object[] input : inputs)
		{
			try
			{
				// The Integer is unboxed to placeOrder's int.
				orderService.placeOrder((String) input[0], (Integer) input[1]);
			}
			catch (ApplicationException e)
			{
				System.out.println(input[0] + ", " + input[1] + " -> " + e.getMessage() + " (tracking id "
						+ e.getErrorUUid() + ")");
			}
		}
		context.stop();
		context.close();
	}

}
