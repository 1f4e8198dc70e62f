package com.branenia.sdk.parse;

import com.branenia.rails_droid.RemoteRailsConfig;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * A parser for XML data. Implements the {@link Parser} interface.
 *
 */
public class XmlParser implements Parser{

	private XmlElement mRootXmlElement;
	
	/**
	 * Constructs a {@link XmlParser} with a raw XML string.
	 * 
	 * @param input
	 * 		The raw XML String.
	 */
	public XmlParser(String input) {
		mRootXmlElement = parse(input);
	}
	
	/**
	 * Constructs a {@link XmlParser} with a {@link XmlElement}
	 * 
	 * @param xmlElement
	 * 		The root XML element.
	 */
	public XmlParser(XmlElement xmlElement) {
		mRootXmlElement = xmlElement;
	}
	
	/**
	 * Set the root XML element.
	 * 
	 * @param xmlElement
	 */
	public void setRootElement(XmlElement xmlElement) {
		mRootXmlElement = xmlElement;
	}
	
	/**
	 * Returns the root XML element
	 * 
	 * @return {@link XmlElement}
	 * 		The root XML element.
	 */
	public XmlElement getRootElement() {
		return mRootXmlElement;
	}
	
	
	/**
	 * Parse the XML fragment at objectMapping and convert it to an object of type clazz.
	 * 
	 * @param objectMapping
	 * 		The path to the XML fragment.
	 * @param clazz
	 * 		The target class to convert to.
	 * @return T
	 * 		An instance of an object of type clazz.
	 */
	@Override
	public <T>T parse(String objectMapping, Class<T> clazz) {
		XmlElement xmlObject = mRootXmlElement;

		String[] mapping = objectMapping.split("\\.");
		String attribute = null;
		
		for(int i = 0; i < mapping.length; i++) {
			String name;
			int pos = -1;
			name = mapping[i];

			// A segment "name:attr" selects attribute attr. The last such segment wins, and its
			// attribute is read from the final element.
			if(mapping[i].contains(":")){
				attribute = mapping[i].substring(mapping[i].indexOf(":") + 1);
				name = mapping[i].substring(0, mapping[i].indexOf(":"));
			}
			
			// For "items[2]" the child "items" is taken, then its element 2. A bracket recomputes
			// name from the whole segment.
			if (mapping[i].endsWith("]")) {
				name = mapping[i].substring(0, mapping[i].indexOf("["));
				pos = Integer.valueOf(mapping[i].substring(mapping[i].indexOf("[") + 1, mapping[i].length()-1));
			}
			
			// skip path element that has same name as root
			if (!xmlObject.has(name)) {
				// Only the first segment may name the root itself; the walk then stays on the
				// root, or indexes into it.
				if (i == 0 && name.equals(xmlObject.getName())) {
					if (pos != -1)
						xmlObject = xmlObject.get(pos);
				}
				else {
					return null;
				}
			} else {
				xmlObject = xmlObject.get(name);
				if(pos != -1){
					xmlObject = xmlObject.get(pos);
				}
			}
		}
		
		if(clazz == XmlElement.class) {
			return (T)xmlObject;
		}
		
		// The text is handed to Gson as a JSON string primitive, as it stands (a missing one as
		// null), so clazz must deserialize from a JSON string.
		Gson gson = RemoteRailsConfig.getInstance().getGsonSerializer();
		if(attribute != null){
			return gson.fromJson(gson.toJsonTree(xmlObject.getAttribute(attribute)), clazz);
		}else{
			return gson.fromJson(gson.toJsonTree(xmlObject.getValue()), clazz);
		}
	}	
	
	/**
	 * Builds the tree by tracking the current element. START_TAG descends into a new child and
	 * END_TAG climbs back, so the root is returned. A parse error throws IllegalArgumentException.
	 */
	private XmlElement parse(String input) {
		XmlElement element = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);        
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(input));
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (element == null) {
						element = new XmlElement();
					} else {
						XmlElement child = new XmlElement();
						element.add(child);
						element = child;
					}
					element.setName(xpp.getName());
					for (int i = 0; i < xpp.getAttributeCount(); i++) {
						element.addAttribute(xpp.getAttributeName(i), xpp.getAttributeValue(i));
					}
					break;
				case XmlPullParser.TEXT:
					// Whitespace between child tags doesn't replace text the element already has.
					if (element.getValue() == null || !xpp.isWhitespace()) {
						element.setValue(xpp.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					// The root's END_TAG has no parent to climb to, so element stays on the root.
					if (element.getParent() != null) {
						element = element.getParent();
					}
					break;
				}                
				eventType = xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		return element;
	}
}
