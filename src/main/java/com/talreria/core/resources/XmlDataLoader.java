/*
 * Parses XML from a stream in one of two ways. The first yields a DOM root element, through one
 * DocumentBuilder created on first use and reused. The second uses SAX to build nested HashMap and
 * ArrayList values laid out as key, dict, array and scalar elements. Both paths use a resolver
 * that hands back empty content for every external entity. In the SAX path DataParser keeps a
 * stack of open containers: the first dict fills the returned top-level map, later dicts and
 * arrays are attached to the container on top of the stack, and scalar text is stored as a String
 * under the latest key or appended to an array.
 */
package com.talreria.core.resources;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlDataLoader {
	
	/**
	 * Null until getDocumentBuilder first runs; kept for later calls on the same loader.
	 */
	DocumentBuilder documentBuilder;
	
	// Resolves every external entity or DTD to empty content so nothing outside the document is loaded
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// An empty source is returned rather than null, since a null result would let the
			// parser fetch the entity itself.
			return new InputSource(new StringReader(""));
		}
	};
	
	public DocumentBuilder getDocumentBuilder() throws Exception{
		if (documentBuilder == null){
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			documentBuilder = dbf.newDocumentBuilder();
			// Set once at creation, the resolver then applies to every parse done with this
			// builder.
			documentBuilder.setEntityResolver(NO_EXTERNAL_ENTITIES);
		}
		return documentBuilder;
	}
	
	public Element loadXmlResourceContent(InputStream is) throws Exception{
		Document doc = getDocumentBuilder().parse(new InputSource(is));
		return doc.getDocumentElement();
	}
	
	/**
	 * Synchronized on the loader; each call gets its own factory, reader and handler, so no parse
	 * state carries over between calls.
	 */
	public synchronized HashMap<String, ?> parse(InputStream is) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        xr.setEntityResolver(NO_EXTERNAL_ENTITIES);
        
        DataParser dataHandler = new DataParser();
        xr.setContentHandler(dataHandler);
        xr.parse(new InputSource(is));
        
        // An input with no dict returns the empty map made in startDocument; an array before any
        // dict finds the stack empty and peek throws EmptyStackException.
        return dataHandler.getParsedData();
    }
	
	private static class DataParser extends DefaultHandler {
        /**
         * Root map returned by getParsedData; created in startDocument and filled by the first
         * dict.
         */
        private HashMap<String, Object> data;
        /**
         * Innermost open dict, and below it the innermost open array; endElement resets them from
         * the stack when a container closes.
         */
        private HashMap<String, Object> dictData;
        private ArrayList<Object> arrayData;
        /**
         * Open containers, innermost on top; each dict or array is pushed on start and popped on
         * end.
         */
        private Stack<Object> dataStack = new Stack<>();
        /**
         * Text of the most recent key element, used for the next value put into a dict; it stays
         * set until the next key starts.
         */
        private String key;
        private String currentTag;
        private boolean isKey;
        /**
         * Collects the text of the current scalar element; cleared after each one and set to null
         * in endDocument, so a handler serves one document only.
         */
        private StringBuilder nodeContent = new StringBuilder(100);

        public HashMap<String, ?> getParsedData() {
            return this.data;
        }

        @Override
        public void startDocument() throws SAXException {
            this.data = new HashMap<>();
        }

        @Override
        public void endDocument() throws SAXException {
            dataStack.clear();
            dictData = null;
            arrayData = null;
            nodeContent=null;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Element names are matched by localName, which the namespace-aware factory fills.
            if ("key".equals(localName)) {
                isKey = true;
                key = null;
            } else if ("dict".equals(localName)) {
                // The first dict reuses data, so top-level entries land in the map that parse
                // returns.
                if (dictData == null) {
                    dictData = data;
                } else {
                	dictData = new HashMap<>();
                    // Example: in <dict><key>a</key><dict>, the inner map is put under 'a' in the
                    // outer map; inside an array it is appended instead.
                    Object temp = dataStack.peek();
                    if (temp instanceof HashMap) {
                        @SuppressWarnings("unchecked")
						HashMap<String, Object> temp2 = (HashMap<String, Object>)temp;
                        temp2.put(key, dictData);
                    } else {
                        @SuppressWarnings("unchecked")
						ArrayList<Object> temp2 = (ArrayList<Object>)temp;
                        temp2.add(dictData);
                    }
                }
                // Pushed after being attached, so its own children go into it rather than its
                // parent.
                dataStack.push(dictData);
            } else if ("array".equals(localName)) {
                arrayData = new ArrayList<>();
                Object temp = dataStack.peek();
                if (temp instanceof HashMap) {
                    @SuppressWarnings("unchecked")
					HashMap<String, Object> temp2 = (HashMap<String, Object>)temp;
                    temp2.put(key, arrayData);
                } else {
                    @SuppressWarnings("unchecked")
					ArrayList<Object> temp2 = (ArrayList<Object>)temp;
                    temp2.add(arrayData);
                }
                dataStack.push(arrayData);
            } else if ("true".equals(localName)) {
                // Boolean elements carry no text, so the element name, 'true' or 'false', is
                // stored as the value under the current key.
                dictData.put(key, localName);
            } else if ("false".equals(localName)) {
                dictData.put(key, localName);
            } else if ("plist".equals(localName)) {
                // root element carries no value
            } else {
                // Any other element, such as string or integer, is treated as a scalar whose text
                // characters collects.
                currentTag = localName;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if ("key".equals(localName)) {
                isKey = false;
            } else if ("dict".equals(localName) || "array".equals(localName)) {
                // After popping a closed container, the one now on top becomes current again; only
                // the matching dictData or arrayData is updated, and the other keeps its earlier
                // value.
                if (!dataStack.isEmpty()) {
                    dataStack.pop();
                    if (!dataStack.isEmpty()) {
                        Object temp = dataStack.peek();
                        if (temp instanceof ArrayList) {
                            arrayData = (ArrayList<Object>)temp;
                        } else {
                            dictData = (HashMap<String, Object>)temp;
                        }
                    }
                }
            } else if (localName.equals(currentTag)) {
                // Scalar text goes into the innermost container: appended for an array, put under
                // the current key for a dict.
                if (!dataStack.isEmpty() && dataStack.peek() instanceof ArrayList) {
                    arrayData.add(nodeContent.toString());
                } else {
                    dictData.put(key, nodeContent.toString());
                }
                // Clearing currentTag stops characters from buffering whitespace between elements
                // until the next scalar starts.
                nodeContent.setLength(0);
                currentTag = null;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one text node in several calls, so key text is concatenated and
            // scalar text appended; 'na' then 'me' gives the key 'name'.
            String string = new String(ch, start, length);
            if (isKey) {
                if(key == null) {
                    key = string;
                } else {
                    key += string;
                }
            } else if (currentTag != null) {
                nodeContent.append(string);
            }
        }
    }

}
