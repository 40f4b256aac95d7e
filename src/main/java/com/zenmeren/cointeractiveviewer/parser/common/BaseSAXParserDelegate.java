package com.zenmeren.cointeractiveviewer.parser.common;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the SAX events of one part of a document while it is on top of the handler's stack.
 */
public abstract class BaseSAXParserDelegate {
    protected BaseSAXParserHandler mainParser;

    public BaseSAXParserDelegate(BaseSAXParserHandler mainParser) {
        this.mainParser = mainParser;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    /**
     * Runs when the element during whose start this delegate was pushed ends, just before it is
     * popped; for a delegate pushed before parsing, at the end of the root element.
     */
    public void beforePopDelegate() {
    }
}
