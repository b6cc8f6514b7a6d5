/*
 * Converts between DOM documents, XML text and flat Hashtable maps. A single static
 * DocumentBuilderFactory, DocumentBuilder and Transformer are built lazily on first use and shared
 * by every call. convertHashtableToString writes each entry as a child of a "pa" root, tagged with
 * a one-letter type attribute, and serializes the document through toXMLString.
 * convertStringToHashtable parses such text with parseXML and rebuilds typed values from that
 * attribute. Output is indented and carries no XML declaration.
 */
package kw.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlCoder
{
	private static final String LOG_TAG = "XmlCoder";
	
	private static DocumentBuilderFactory mFactory = null;
	private static DocumentBuilder mBuilder = null;
	private static Properties mProperties = new Properties();
	private static Transformer mTransformer = null;
	
	/**
	 * The factory setup runs only while mFactory is null. Builder creation is retried on each call
	 * until it succeeds, and a failure leaves mBuilder null.
	 */
	private static void initialize()
	{
		if(mFactory == null)
		{
			mFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			try
			{
				// These features stop the parser from fetching external entities and external
				// DTDs. If the parser rejects one, the features after it are not set, and the
				// error is only logged.
				mFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				mFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException e)
			{
				LogManager.DumpException(e);
			}
			initializeProperties();
		}
			
		try 
		{
			if(mBuilder == null)
			{
				mBuilder = mFactory.newDocumentBuilder();
			}
		} 
		catch (ParserConfigurationException e)
		{
            LogManager.DumpError("KAMessage", "New XML Builder failed.");
		}
	}
	
	/**
	 * Output settings are indented, UTF-8, XML method and no XML declaration. The Transformer is
	 * left null if it cannot be created.
	 */
	private static void initializeProperties()
	{
		mProperties.setProperty(OutputKeys.INDENT, "yes");
		mProperties.setProperty(OutputKeys.MEDIA_TYPE, "xml");
		mProperties.setProperty(OutputKeys.VERSION, "1.0");
		mProperties.setProperty(OutputKeys.ENCODING, "utf-8");
		mProperties.setProperty(OutputKeys.METHOD, "xml");
		mProperties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		
		TransformerFactory tf = TransformerFactory.newInstance();
	    try
	    {
			mTransformer = tf.newTransformer();
			mTransformer.setOutputProperties(mProperties);
		} 
	    catch (TransformerConfigurationException e) 
	    {
            LogManager.DumpException(e);
		}
	}
	
	public static Document newDocument()
	{
		if(mFactory == null)
		{
			initialize();
		}
		
		return mBuilder.newDocument();
	}
	
	/**
	 * Returns null, after logging, when no builder can be made or the text does not parse. The
	 * string is encoded to UTF-8 bytes before parsing.
	 */
	public static Document parseXML(String xml)
	{
		if(mFactory == null)
		{
			initialize();
		}
		
		if(mBuilder == null)
		{
			try
			{
				mBuilder = mFactory.newDocumentBuilder();
			}
			catch (ParserConfigurationException e)
			{
				LogManager.DumpException(e);
				return null;
			}
		}
		
		try 
		{
			return mBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		} 
		catch (UnsupportedEncodingException e)
		{
            LogManager.DumpError("XmlCoder.parseXML", "Unsupported encoding set.");
            LogManager.DumpException(e);
		}
		catch(SAXException e)
		{
            LogManager.DumpError("XmlCoder.parseXML", String.format("SAX parsed failed (%s).", e.getMessage()));
            LogManager.DumpException(e);
		}
		catch(IOException e)
		{
            LogManager.DumpError("XmlCoder.parseXML", "IOException raised.");
            LogManager.DumpException(e);
		}
		
		return null;
	}
	
	public static String toXMLString(Document doc)
	{
		if(mFactory == null)
		{
			initialize();
		}
		
		// Only the document element is serialized, so nodes outside it, such as a comment before
		// the root, are left out.
		DOMSource source = new DOMSource(doc.getDocumentElement());
		ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
	    StreamResult result = new StreamResult(baoStream);
	    
    	try 
    	{
    		// A Transformer is meant to serve one thread at a time, so every transform locks the
    		// shared instance.
    		synchronized (mTransformer)
    		{
    			mTransformer.transform(source, result);
			}
    		
    		return baoStream.toString();
		} 
    	catch (TransformerException e) 
    	{
            LogManager.DumpException(e);
		}
    	
	    // An empty string, not null, signals a failed transform.
	    return "";
	}
	
	/**
	 * Works like the Document form, but for a single element and its subtree.
	 */
	public static String toXMLString(Element ele)
	{
		if(mFactory == null)
		{
			initialize();
		}
		
		DOMSource source = new DOMSource(ele);
		ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
	    StreamResult result = new StreamResult(baoStream);
	    
    	try 
    	{
    		synchronized (mTransformer)
    		{
    			mTransformer.transform(source, result);
			}
    		
    		return baoStream.toString();
		} 
    	catch (TransformerException e) 
    	{
            LogManager.DumpException(e);
		}
    	
	    return "";
	}
	
	/**
	 * convertHashtableToString
	 * @param bindata
	 * @return
	 */
	public static String convertHashtableToString(Hashtable<String, Object> bindata)
	{
		// Each entry becomes <key t="type">value.toString()</key> under the root "pa", in the
		// Hashtable's enumeration order. For example, {"n": 5L, "name": "a"} yields <n t="i">5</n>
		// and <name t="s">a</name>. Keys must be legal XML element names, or createElement throws.
		Document doc = newDocument();
		Element root = doc.createElement("pa");
		doc.appendChild(root);
		
		Enumeration<String> enumkey = bindata.keys();
		while(enumkey.hasMoreElements())
		{
			String key = enumkey.nextElement();
			
			Object valueObj = bindata.get(key);
			// Type codes are i for Integer, Short, Byte and Long, d for Date, f for Double and
			// Float, and s for anything else.
			String dataType = "s";
			if(valueObj instanceof Integer
				|| valueObj instanceof Short
				|| valueObj instanceof Byte
				|| valueObj instanceof Long)
			{
				dataType = "i";
			}
			else if(valueObj instanceof Date)
			{
				dataType = "d";
			}
			else if(valueObj instanceof Double
				|| valueObj instanceof Float)
			{
				dataType = "f";
			}
			
			Element ele = doc.createElement(key);
			ele.setAttribute("t", dataType);
			ele.appendChild(doc.createTextNode(valueObj.toString()));
			root.appendChild(ele);
		}
		
		try
		{
			// The NullPointerException case covers a Transformer that could not be created.
			return toXMLString(doc);
		}
		catch(NullPointerException e)
		{
            LogManager.DumpError("XmlCoder.convertHashtableToString", "Generated XML string failed.");
		}
		
		return "";
	}
	
	/**
	 * convertStringToHashtable
	 * @param str
	 * @param hash
	 */
	public static void convertStringToHashtable(String str,Hashtable<String, Object> hash)
	{
		// The map is cleared first, so it is left empty when the text does not parse.
		hash.clear();
		
		Document doc = parseXML(str);
		if(doc == null)
		{
			return;
		}
		
		Element rootNode = doc.getDocumentElement();
		
		NodeList children = rootNode.getChildNodes();
		
		for(int i = 0 ;i<children.getLength();i++)
		{
			Node node = children.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE)
			{
				// Skips every non-element child, such as comments or processing instructions, as
				// well as whitespace.
				continue;	// the indenting text between elements
			}
			String key = node.getNodeName();
			
			NamedNodeMap attrs = node.getAttributes();
			Node typenode = attrs.getNamedItem("t");
			String value = "";
			// An element with no children, such as <k t="s"/>, yields the empty string.
			if(node.getChildNodes().getLength()>0)
			{
				value = node.getFirstChild().getNodeValue();
			}
			// An element without a t attribute leaves typenode null, and this call then throws.
			String type = typenode.getNodeValue();
			if(type.compareTo("i") == 0)
			{
				// Longs are written as "i" too: one outside the int range comes back as a Long.
				long number = Long.parseLong(value);
				hash.put(key, number == (int)number ? (Object)Integer.valueOf((int)number) : (Object)Long.valueOf(number));
			}
			else if(type.compareTo("d") == 0)
			{
				// The text is read with Date.parse into epoch milliseconds.
				hash.put(key, new Date(Date.parse(value)));
			}
			else if(type.compareTo("f") == 0)
			{
				// Floats come back as Double, and Shorts or Bytes as Integer. A round trip keeps
				// the value but not always the boxed type.
				hash.put(key, Double.parseDouble(value));
			}
			else
			{
				// Type s and any unknown code keep the raw text.
				hash.put(key, value);
			}
		}
	}
}
