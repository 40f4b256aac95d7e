/*
 * Fills an OpenExternalAppAction from the child elements of its XML during SAX parsing.
 * setCatalogAction must run before parsing reaches those elements, since endElement writes
 * straight into the stored action.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.action;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.OpenExternalAppAction;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;

import org.xml.sax.SAXException;

public class OpenExternalAppActionSAXParserCatalogActionDelegate extends BasicInteractiveCatalogSAXParserCatalogActionDelegate {
    protected OpenExternalAppAction catalogAction;

    public OpenExternalAppActionSAXParserCatalogActionDelegate(BaseSAXParserHandler handler) {
        super(handler);
    }

    public void setCatalogAction(OpenExternalAppAction catalogAction) {
        // Passes the action to the base delegate as well, so both work on the same object.
        super.setBaseCatalogAction(catalogAction);
        this.catalogAction = catalogAction;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (localName.equals("androidPackage")) {
            catalogAction.setAndroidPackage(text.toString());
        } else if (localName.equals("androidDeepLink")) {
            catalogAction.setAndroidDeepLink(text.toString());
        } else if (localName.equals("androidInstallUrl")) {
            catalogAction.setAndroidInstallUrl(text.toString());
        }

        // The text buffer is emptied after every end tag, matched or not, so the next element
        // starts with empty text.
        text.setLength(0);
    }
}
