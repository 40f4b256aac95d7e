package com.zenmeren.cointeractiveviewer.parser.sax.library;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.commons.utils.LogUtils;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses a library XML file. Safe to share between threads: every parse has its own objects.
 */
public class SAXInfoLibraryParser {

    /**
     * The library of the file, or null when it can't be read or parsed.
     */
    public Library parseLibraryDataWithLibraryLoadInfo(File file, LibraryLoadInfo libraryLoadInfo) {
        try {
            Library library = new Library(libraryLoadInfo);
            BaseSAXParserHandler handler = new BaseSAXParserHandler();
            handler.pushServiceHandlerDelegate(new SAXLibraryDelegate(handler, library));
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(file, handler);
            return library;
        } catch (Exception e) {
            LogUtils.e(e);
            return null;
        }
    }
}
