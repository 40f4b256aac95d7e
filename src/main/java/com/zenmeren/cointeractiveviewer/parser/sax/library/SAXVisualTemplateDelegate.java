/*
 * Banner elements are handled when they open, because each banner is built from the tag's
 * attributes. Every other setting is read from the element's trimmed text when it closes and
 * passed to the Library setter of the same name. One text buffer is shared by all elements and is
 * reset at each tag, so only the text directly inside the innermost element is used.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import android.graphics.Color;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import org.xml.sax.Attributes;

/**
 * Reads the library's look and switches, each element named like the Library property it sets:
 * theme colours as #RRGGBB or #AARRGGBB, show*Button flags, bannerInterval in seconds, the banner
 * elements horizontalBanner and verticalBanner, and the help images horizontalInfoImageContainer
 * and verticalInfoImageContainer, one path per element.
 */
public class SAXVisualTemplateDelegate extends BaseSAXParserDelegate {
    private final Library library;
    private final StringBuilder text = new StringBuilder();

    public SAXVisualTemplateDelegate(BaseSAXParserHandler mainParser, Library library) {
        super(mainParser);
        this.library = library;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        text.setLength(0);
        // Banners are added at the start tag because processBannerElement works only on the
        // attributes. Any text inside a banner element is later cleared and goes unused.
        if (localName.equals("horizontalBanner")) {
            library.getHorizontalBanners().add(CatalogParserUtils.processBannerElement(atts, library));
        } else if (localName.equals("verticalBanner")) {
            library.getVerticalBanners().add(CatalogParserUtils.processBannerElement(atts, library));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        // The flag is worked out for every closing tag, even when it is not used. It is true only
        // for "true" in any letter case, so text such as "1", "yes" or an empty element gives
        // false.
        boolean flag = Boolean.parseBoolean(value);
        text.setLength(0);

        switch (localName) {
            // Color.parseColor turns "#FF0000" into the int 0xFFFF0000. A value it cannot parse,
            // such as empty text, throws IllegalArgumentException out of endElement.
            case "themeToolbarColor": library.setThemeToolbarColor(Color.parseColor(value)); break;
            case "themeToolbarTintSecondaryColor": library.setThemeToolbarTintSecondaryColor(Color.parseColor(value)); break;
            case "themeListCatalogsBackgroundColor": library.setThemeListCatalogsBackgroundColor(Color.parseColor(value)); break;
            case "themeSeparatorLinerColor": library.setThemeSeparatorLinerColor(Color.parseColor(value)); break;
            case "showSearchButton": library.setShowSearchButton(flag); break;
            case "showUpdateButton": library.setShowUpdateButton(flag); break;
            case "showSubscriptionsButton": library.setShowSubscriptionsButton(flag); break;
            case "showChangeLanguageButton": library.setShowChangeLanguageButton(flag); break;
            case "showQRButton": library.setShowQRButton(flag); break;
            case "showIndexButton": library.setShowIndexButton(flag); break;
            case "showPageSlider": library.setShowPageSlider(flag); break;
            case "showExitButton": library.setShowExitButton(flag); break;
            case "showBookmarksButton": library.setShowBookmarksButton(flag); break;
            case "showCatalogMenu": library.setShowCatalogMenu(flag); break;
            case "showShareButton": library.setShowShareButton(flag); break;
            // Integer.parseInt reads "5" as 5 seconds. Empty or non-numeric text throws
            // NumberFormatException.
            case "bannerInterval": library.setBannerInterval(Integer.parseInt(value)); break;
            // Each element adds one image, with its path resolved relative to the library.
            case "horizontalInfoImageContainer": library.getHorizontalInfoImageContainers().add(ImageContainer.getImageWithRelativePathInLibrary(value, library)); break;
            case "verticalInfoImageContainer": library.getVerticalInfoImageContainers().add(ImageContainer.getImageWithRelativePathInLibrary(value, library)); break;
            // The enclosing element and any unknown elements are ignored.
            default: break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }
}
