package com.zenmeren.cointeractiveviewer.parser.common;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that hands every event to the delegate on top of its stack. A delegate pushed
 * while an element starts receives that element's content and its end, and is popped then.
 */
public class BaseSAXParserHandler extends DefaultHandler {
    private final ArrayList<BaseSAXParserDelegate> delegates = new ArrayList<BaseSAXParserDelegate>();
    // For each delegate, the number of elements open outside the element that pushed it
    private final ArrayList<Integer> delegateDepths = new ArrayList<Integer>();
    private int depth = 0;

    public void pushServiceHandlerDelegate(BaseSAXParserDelegate delegate) {
        delegates.add(delegate);
        delegateDepths.add(depth);
    }

    /**
     * The nearest delegate below the top of the stack that is another object than the given one,
     * or null.
     */
    public BaseSAXParserDelegate getDelegateUnder(BaseSAXParserDelegate delegate) {
        for (int i = delegates.size() - 1; i >= 0; i--) {
            if (delegates.get(i) != delegate) {
                return delegates.get(i);
            }
        }
        return null;
    }

    private BaseSAXParserDelegate getTopDelegate() {
        return delegates.isEmpty() ? null : delegates.get(delegates.size() - 1);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        BaseSAXParserDelegate delegate = getTopDelegate();
        if (delegate != null) {
            delegate.startElement(uri, localName, qName, attributes);
        }
        depth++;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        depth--;
        BaseSAXParserDelegate delegate = getTopDelegate();
        if (delegate != null) {
            delegate.endElement(uri, localName, qName);
        }
        while (!delegates.isEmpty() && delegateDepths.get(delegates.size() - 1) == depth) {
            getTopDelegate().beforePopDelegate();
            delegateDepths.remove(delegates.size() - 1);
            delegates.remove(delegates.size() - 1);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        BaseSAXParserDelegate delegate = getTopDelegate();
        if (delegate != null) {
            delegate.characters(ch, start, length);
        }
    }
}
