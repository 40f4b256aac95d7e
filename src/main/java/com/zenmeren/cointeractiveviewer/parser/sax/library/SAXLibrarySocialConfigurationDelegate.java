/*
 * Gathers each element's text and, when a shareCatalogText element closes, stores that text
 * trimmed on the social configuration. All other elements are read and then ignored.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySocialConfiguration;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;

import org.xml.sax.Attributes;

/**
 * Reads the shareCatalogText of the library's socialConfiguration.
 */
public class SAXLibrarySocialConfigurationDelegate extends BaseSAXParserDelegate {
    private final LibrarySocialConfiguration librarySocialConfiguration;
    private final StringBuilder text = new StringBuilder();

    public SAXLibrarySocialConfigurationDelegate(BaseSAXParserHandler mainParser, Library library, LibrarySocialConfiguration librarySocialConfiguration) {
        super(mainParser);
        this.librarySocialConfiguration = librarySocialConfiguration;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // Clearing on every start means only the text after the last opened tag counts. Text of an
        // enclosing element that comes before shareCatalogText therefore never gets into its
        // value.
        text.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equals("shareCatalogText")) {
            librarySocialConfiguration.setShareCatalogText(text.toString().trim());
        }
        // Cleared after every closing tag, so text between sibling elements is not added to the
        // next one.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may split one element's text into several chunks, so each chunk is appended
        // rather than replacing the buffer.
        text.append(ch, start, length);
    }
}
