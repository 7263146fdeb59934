/*
 * Parses the custom exceptions XML element into one eager singleton ExceptionDefinitionRegister
 * bean definition for each exception child element. Each definition's type, message, errorCode,
 * stackTrace and businessInfo properties are filled from that child's elements. Whitespace-only
 * text nodes are stripped from the whole subtree first, so the child loops do not meet indentation
 * text. A resource-typed businessInfo also registers a lazy BusinessInfoFactoryBean and wires the
 * rule to it by bean reference. A ParseState stack lets configuration errors report which
 * exception entry they came from.
 */
package com.zalneno.exception.config;

import com.zalneno.exception.config.beanDefinition.BusinessInfoFactoryBean;
import com.zalneno.exception.config.beanDefinition.ExceptionDefinitionRegister;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.parsing.ParseState;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ExceptionBeanDefinitionParser implements BeanDefinitionParser
{
	private static final String TYPE = "type";

	private static final String MESSAGE = "message";

	private static final String STACKTRACE = "stackTrace";

	private static final String ERRORCODE = "errorCode";

	private static final String BUSINESSINFO = "businessInfo";

	private static final String EXCEPTION = "exception";

	private static final String VALUE = "value";

	private static final String TEXT = "text";

	private static final String RESOURCE = "resource";

	/**
	 * An entry is pushed and popped around each exception element, and its snapshot is attached to
	 * the error raised for a bad businessInfo type.
	 */
	private ParseState parseState = new ParseState();

	public BeanDefinition parse(Element element, ParserContext parserContext)
	{
		removeWhitespaceNodes(element);
		NodeList exceptionNodes = element.getChildNodes();
		for (int i = 0; i < exceptionNodes.getLength(); i++)
		{
			Node exceptionNode = exceptionNodes.item(i);
			if (exceptionNode.getNodeType() == Node.ELEMENT_NODE)
			{
				String exceptionLocalName = exceptionNode.getLocalName();
				if (EXCEPTION.equals(exceptionLocalName))
				{
					parseException((Element) exceptionNode, parserContext);
				}
			}
		}
		// Returns null because each rule definition is registered directly into the registry
		// rather than handed back to the caller.
		return null;
	}

	// 清空节点及所有孩子下的多余的文本节点
	public void removeWhitespaceNodes(Element e)
	{
		NodeList children = e.getChildNodes();
		// Walks the children from last to first so that removing a node does not shift the indexes
		// still to be visited in the live NodeList.
		for (int i = children.getLength() - 1; i >= 0; i--)
		{
			Node child = children.item(i);
			if (child instanceof Text && ((Text) child).getData().trim().length() == 0)
			{
				e.removeChild(child);
			}
			else if (child instanceof Element)
			{
				removeWhitespaceNodes((Element) child);
			}
		}
	}

	private void parseException(Element exceptionElement, ParserContext parserContext)
	{
		AbstractBeanDefinition exceptionDef = new RootBeanDefinition(ExceptionDefinitionRegister.class);
		// Not lazy, so the rule bean is created when the context is refreshed and already exists
		// as a listener when a start event is published.
		exceptionDef.setLazyInit(false);
		exceptionDef.setScope("singleton");
		String id = exceptionElement.getAttribute("id");

		try
		{
			this.parseState.push(new ExceptionEntry(id));
			// getAttribute gives an empty string when id is missing, and the definition then gets
			// a name generated by the reader context.
			if (StringUtils.hasText(id))
			{
				parserContext.getRegistry().registerBeanDefinition(id, exceptionDef);
			}
			else
			{
				parserContext.getReaderContext().registerWithGeneratedName(exceptionDef);
			}
			// parse its child nodes
			NodeList children = exceptionElement.getChildNodes();
			for (int j = 0; j < children.getLength(); j++)
			{
				Node ruleNode = children.item(j);
				if (ruleNode.getNodeType() == Node.ELEMENT_NODE)
				{
					parseExceptionChildren(exceptionDef, ruleNode, parserContext);
				}
			}
		}
		finally
		{
			this.parseState.pop();
		}
	}

	private void parseExceptionChildren(AbstractBeanDefinition exceptionBeanDefinition, Node ruleNode,
			ParserContext parserContext)
	{
		String ruleLocalName = ruleNode.getLocalName();
		// getTextContent joins the text of all descendants, which for a simple element is just its
		// value.
		String ruleValue = ruleNode.getTextContent().trim();

		if ((ERRORCODE.equals(ruleLocalName) || TYPE.equals(ruleLocalName) || MESSAGE.equals(ruleLocalName))
				&& ruleValue != null)
		{
			exceptionBeanDefinition.getPropertyValues().addPropertyValue(ruleLocalName, ruleValue);
		}
		else if (STACKTRACE.equals(ruleLocalName))
		{
			NodeList stackTraceChildren = ruleNode.getChildNodes();
			int count = stackTraceChildren.getLength();
			// The array is sized by all remaining child nodes and each value is stored at its
			// node's position. Position k of the rule is therefore compared with frame k of the
			// thrown stack, starting at the top frame.
			String[] stackTrace = new String[count];
			for (int k = 0; k < count; k++)
			{
				Node stackTraceChild = stackTraceChildren.item(k);
				if (stackTraceChild.getNodeType() == Node.ELEMENT_NODE)
				{
					String stackTraceChildName = stackTraceChild.getLocalName();
					if (VALUE.equals(stackTraceChildName))
					{
						stackTrace[k] = stackTraceChild.getTextContent().trim();
					}
				}
			}
			exceptionBeanDefinition.getPropertyValues().addPropertyValue(ruleLocalName, stackTrace);
		}
		else if (BUSINESSINFO.equals(ruleLocalName))
		{
			// A missing type attribute reads as an empty string and ends in the error branch
			// below.
			String busInfoType = ((Element) ruleNode).getAttribute(TYPE);
			if (busInfoType.equals(TEXT))
			{
				exceptionBeanDefinition.getPropertyValues().addPropertyValue(BUSINESSINFO, ruleValue);
			}
			else if (busInfoType.equals(RESOURCE))
			{
				//注册一个BusinessInfoFactoryBean
				RootBeanDefinition businessInfoDefinition = new RootBeanDefinition(BusinessInfoFactoryBean.class);
				businessInfoDefinition.setScope("singleton");
				businessInfoDefinition.setLazyInit(true);
				// The bean name is the fixed prefix followed by the resource key, so the key
				// "order.fail" gives "businessInfoFromResouceorder.fail".
				businessInfoDefinition.setAttribute("id", "businessInfoFromResouce" + ruleValue);
				businessInfoDefinition.getPropertyValues().addPropertyValue("businessInfoKey", ruleValue);
				parserContext.getRegistry().registerBeanDefinition((String) businessInfoDefinition.getAttribute("id"),
						businessInfoDefinition);
				//将此bean注入到异常处理规则BeanDefinition中
				exceptionBeanDefinition.getPropertyValues().addPropertyValue(BUSINESSINFO,
						new RuntimeBeanReference((String) businessInfoDefinition.getAttribute("id")));
			}
			else
			{
				parserContext.getReaderContext().error("businessInfo的属性必须为'text'或'resource'", ruleNode,
						this.parseState.snapshot());
			}
		}

	}

}
