package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.action;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;

import org.xml.sax.Attributes;

/**
 * Base of the delegates that fill a page action from its child elements: it collects the text of
 * the current element, from its start on, which subclasses read in endElement.
 */
public class BasicInteractiveCatalogSAXParserCatalogActionDelegate extends BaseSAXParserDelegate {
    protected StringBuilder text = new StringBuilder();
    protected BaseCatalogAction baseCatalogAction;

    public BasicInteractiveCatalogSAXParserCatalogActionDelegate(BaseSAXParserHandler handler) {
        super(handler);
    }

    public void setBaseCatalogAction(BaseCatalogAction baseCatalogAction) {
        this.baseCatalogAction = baseCatalogAction;
    }

    /**
     * Drops the text between elements, such as the indentation before a child element.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
}
