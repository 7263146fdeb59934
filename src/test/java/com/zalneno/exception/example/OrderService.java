/*
 * Example service that throws a different failure for each input so the example rules can map
 * them. The checks run in order, so quantity 0 gives IllegalArgumentException whatever the item.
 */
package com.zalneno.exception.example;

import com.zalneno.exception.base.ApplicationException;

import java.io.IOException;

/**
 * Example service whose failures the rules of example-context.xml turn into business messages.
 */
public class OrderService
{

	public String placeOrder(String item, int quantity) throws IOException
	{
		if (quantity <= 0)
		{
			throw new IllegalArgumentException("quantity must be positive");
		}
		if ("closed".equals(item))
		{
			throw new IllegalStateException("order book closed");
		}
		if ("sold-out".equals(item))
		{
			// Carries only an error code, leaving the message to the code rule.
			ApplicationException soldOut = new ApplicationException(null, null);
			soldOut.setErrorCode("STOCK-EMPTY");
			throw soldOut;
		}
		// Any other item ends in a checked IOException.
		throw new IOException("no such item: " + item);
	}

}
