/*
 * Builds an InteractiveCatalog from its XML in one SAX pass: parse puts this delegate at the
 * bottom of a fresh handler's stack. startElement opens pages and index entries, characters
 * gathers text, and endElement puts the trimmed text on the open page or index entry. Each
 * openExternalApp inside a page gets its own action and a child delegate pushed on top, so its
 * content skips this class until that element ends.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.OpenExternalAppAction;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.pageitem.action.OpenExternalAppActionSAXParserCatalogActionDelegate;

import org.xml.sax.Attributes;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an infocatalog.xml:
 * <pre>
 * &lt;catalog&gt;
 *   &lt;page&gt;&lt;title/&gt;&lt;image&gt;page1.png&lt;/image&gt;&lt;text/&gt;
 *     &lt;openExternalApp&gt;&lt;androidPackage/&gt;&lt;androidDeepLink/&gt;&lt;androidInstallUrl/&gt;&lt;/openExternalApp&gt;
 *   &lt;/page&gt;
 *   &lt;indexPage page="1"&gt;Title&lt;/indexPage&gt;   (optional; page numbers start at 1)
 * &lt;/catalog&gt;
 * </pre>
 */
public class SAXInteractiveCatalogDelegate extends BaseSAXParserDelegate {
    private final InteractiveCatalog catalog;
    /**
     * Cleared at every start and end tag, so at an end it holds only the text since the last tag.
     */
    private final StringBuilder text = new StringBuilder();
    private CatalogPage page;
    /**
     * Zero-based page index read at the start of indexPage and used at its end, when the title
     * text is complete.
     */
    private int indexPageNumber;

    private SAXInteractiveCatalogDelegate(BaseSAXParserHandler mainParser, InteractiveCatalog catalog) {
        super(mainParser);
        this.catalog = catalog;
    }

    /**
     * Parses the catalog's downloaded infocatalog.xml.
     */
    public static InteractiveCatalog parse(LibraryCatalog libraryCatalog) throws Exception {
        InteractiveCatalog catalog = new InteractiveCatalog(libraryCatalog);
        BaseSAXParserHandler handler = new BaseSAXParserHandler();
        handler.pushServiceHandlerDelegate(new SAXInteractiveCatalogDelegate(handler, catalog));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Matching is done on localName, which SAX fills reliably only when the parser is
        // namespace aware.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(libraryCatalog.getInteractiveCatalogXMLFile(), handler);
        return catalog;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // Drops whitespace before a child element so it doesn't mix into that child's value.
        text.setLength(0);
        if (localName.equals("page")) {
            page = new CatalogPage(catalog);
            catalog.getPages().add(page);
        } else if (localName.equals("indexPage")) {
            // Converts the one-based attribute, for example page="3" gives 2; a missing or
            // non-numeric attribute throws NumberFormatException and ends the parse.
            indexPageNumber = Integer.parseInt(atts.getValue("page")) - 1;
        } else if (localName.equals("openExternalApp") && page != null) {
            OpenExternalAppAction action = new OpenExternalAppAction();
            page.getActions().add(action);
            OpenExternalAppActionSAXParserCatalogActionDelegate delegate = new OpenExternalAppActionSAXParserCatalogActionDelegate(mainParser);
            delegate.setCatalogAction(action);
            // Pushed during this element's start, so the handler gives it this element's content
            // and end and pops it afterwards.
            mainParser.pushServiceHandlerDelegate(delegate);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        if (localName.equals("page")) {
            // With page null, any title, image or text elements outside a page are ignored.
            page = null;
        } else if (localName.equals("indexPage")) {
            catalog.addIndexPage(new CatalogIndexPage(catalog, indexPageNumber, value));
        } else if (page != null && localName.equals("title")) {
            page.setTitle(value);
        } else if (page != null && localName.equals("image")) {
            page.setImage(value);
        } else if (page != null && localName.equals("text")) {
            page.setText(value);
        }
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
}
