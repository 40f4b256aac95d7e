package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.action;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;

/**
 * Base of the delegates that fill a page action from its child elements: it collects the text of
 * the current element, which subclasses read and clear in endElement.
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

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
}
