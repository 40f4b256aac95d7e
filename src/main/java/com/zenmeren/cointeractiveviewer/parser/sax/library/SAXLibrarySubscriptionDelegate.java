/*
 * Buffers each element's text and, when the element closes, copies the trimmed value onto the
 * subscription field that matches the element's local name. Elements with any other name are
 * dropped.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;

import org.xml.sax.Attributes;

/**
 * Reads a subscription: subscriptionId, name, androidSku (only a subscription that has one is
 * sold in the Android store) and one catalogId element per catalog it covers.
 */
public class SAXLibrarySubscriptionDelegate extends BaseSAXParserDelegate {
    private final LibrarySubscription subscription;
    private final StringBuilder text = new StringBuilder();

    public SAXLibrarySubscriptionDelegate(BaseSAXParserHandler mainParser, Library library, LibrarySubscription subscription) {
        super(mainParser);
        this.subscription = subscription;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        text.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // The value is taken before the buffer is cleared. Clearing happens on every closing tag,
        // so a closing tag with an unknown name also leaves no text behind for the next element.
        String value = text.toString().trim();
        text.setLength(0);

        // If the same scalar element appears twice, the later value wins because its setter runs
        // last.
        if (localName.equals("subscriptionId")) {
            subscription.setSubscriptionId(value);
        } else if (localName.equals("name")) {
            subscription.setName(value);
        } else if (localName.equals("androidSku")) {
            subscription.setSku(value);
        } else if (localName.equals("catalogId")) {
            // Unlike the scalar fields, each catalogId element adds one more entry to the
            // subscription's catalog ids.
            subscription.getCatalogIds().add(value);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
}
