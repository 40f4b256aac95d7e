/*
 * Builds the list of text labels for one menu and serves them to an Android list as a BaseAdapter.
 * A constructor fixes what the menu describes: a catalog index page, a catalog page, a catalog or
 * a library. Setters switch optional entries on or off. populateAdapter then asks
 * getMenuItemsForMenuType for the labels of one menu type and replaces the stored list, which
 * getCount, getItem, getItemId and getView read afterwards. The flags are read only while the
 * labels are built, so set them before populateAdapter.
 */
package com.zenmeren.cointeractiveviewer.menu.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.ZenvaZoConstants;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogIndexType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class MenuTextManagerAdapter extends BaseAdapter {

    /**
     * Labels currently shown, in display order; populateAdapter replaces the whole list and the
     * adapter methods read it by position.
     */
    private ArrayList<String> m_alMenuItems = new ArrayList<String>();
    private Activity m_Context;
    private boolean disableLogin;
    private boolean disableLogout;
    private boolean disableChangeLanguage;
    private boolean enableQRInMenu;
    /**
     * Which of these are set depends on the constructor used; the rest stay null.
     */
    private InteractiveCatalog interactiveCatalog;
    private CatalogIndexPage catalogIndexPage;
    private CatalogPage catalogPage;
    private Library library;

    /**
     * Walks from the page to its catalog, library catalog and library so the library menus can
     * read library settings; the index page itself is kept for the bookmark label.
     */
    public MenuTextManagerAdapter(Activity context, CatalogIndexPage catalogIndexPage) {
        this.m_Context = context;
        this.catalogIndexPage = catalogIndexPage;
        this.interactiveCatalog = catalogIndexPage.getCatalog();
        this.library = this.interactiveCatalog.getLibraryCatalog().getLibrary();
    }

    public MenuTextManagerAdapter(Activity context, CatalogPage catalogPage) {
        this.m_Context = context;
        this.catalogPage = catalogPage;
        this.interactiveCatalog = catalogPage.getCatalog();
        this.library = this.interactiveCatalog.getLibraryCatalog().getLibrary();
    }

    public MenuTextManagerAdapter(Activity context, InteractiveCatalog interactiveCatalog) {
        this.m_Context = context;
        this.interactiveCatalog = interactiveCatalog;
        this.library = this.interactiveCatalog.getLibraryCatalog().getLibrary();
    }

    /**
     * Sets only the library and leaves the catalog and both pages null, which is enough for the
     * language and quiosco menus since they read only library state.
     */
    public MenuTextManagerAdapter(Activity context, Library library) {
        this.m_Context = context;
        this.library = library;
    }

    /**
     * These flags suppress entries in the quiosco menu; each is checked against its library
     * condition when the list is built.
     */
    public boolean isDisableLogin() {
        return disableLogin;
    }

    public void setDisableLogin(boolean disableLogin) {
        this.disableLogin = disableLogin;
    }

    public boolean isDisableLogout() {
        return disableLogout;
    }

    public void setDisableLogout(boolean disableLogout) {
        this.disableLogout = disableLogout;
    }

    public boolean isDisableChangeLanguage() {
        return disableChangeLanguage;
    }

    public void setDisableChangeLanguage(boolean disableChangeLanguage) {
        this.disableChangeLanguage = disableChangeLanguage;
    }

    public boolean isEnableQRInMenu() {
        return this.enableQRInMenu;
    }

    public void setEnableQRInMenu(boolean enableQRInMenu) {
        this.enableQRInMenu = enableQRInMenu;
    }

    /**
     * Returns a new list of labels for the given type, and an empty list for a type matching none
     * of the three constants; menuType must not be null because equals is called on it.
     */
    public ArrayList<String> getMenuItemsForMenuType(String menuType) {
        ArrayList<String> menuItems = new ArrayList<>();
        if (menuType.equals(ZenvaZoConstants.MENU_TYPE_IDIOMAS)) {
            ArrayList<String> languages = new ArrayList<>();
            // One label per language code, in the order getLanguageCodes iterates; each language
            // is named in its own locale, e.g. "es" gives "español", which ucfirst turns into
            // "Español".
            Iterator<String> i = library.getLanguageCodes().iterator();
            while (i.hasNext()) {
                Locale currentLocale = new Locale(i.next());
                languages.add(ucfirst(currentLocale.getDisplayName(currentLocale)));
            }
            menuItems.addAll(languages);
        } else if (menuType.equals(ZenvaZoConstants.MENU_TYPE_QUIOSCO)) {
            // Each check appends its label only when its condition holds, so the order of these
            // checks is the order of the menu.
            if (library.getLibraryLoadInfo().getDownloadedCatalogsAndValid().size() > 0) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_DESCARGAS));
            }
            if (library.isShowSubscriptionsButton() && library.getAllSubscriptions().size() > 0) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_SUSCRIPCIONES));
            }
            if (library.getGooglePlayLicenseKey() != null) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_RESTORE_PURCHASES));
            }
            if (library.isShowUpdateButton()) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_ACTUALIZAR));
            }

            // A null username means nobody is logged in for this library, so with CDS in use at
            // most one of login or logout appears, and either can be suppressed by its flag.
            String currentUsername = ZenvaZoViewerApplicationCache.getInstance().getCurrentUsernameForLibraryId(library.getLibraryLoadInfo().getLibraryId());
            if (!disableLogin && library.getLibraryLoadInfo().useCDS() && currentUsername == null) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_LOGIN));
            }
            if (!disableLogout && library.getLibraryLoadInfo().useCDS() && currentUsername != null) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_LOGOUT));
            }

            if (library.isShowSearchButton()) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_BUSCAR));
            }
            // Switching language needs at least two codes, e.g. a library with only "en" shows no
            // language entry.
            if (!disableChangeLanguage && library.getLanguageCodes().size() >= 2 && library.isShowChangeLanguageButton()) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_IDIOMAS));
            }
            if (enableQRInMenu == true) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_SCAN_QR));
            }

            // The help entry depends on info images for the current orientation, so rebuilding the
            // list after a rotation can add or drop it.
            if (COIUIUtils.isCurrentOrientationForLibraryLandscape(m_Context, library)) {
                if(library.getHorizontalInfoImageContainers().size() > 0) {
                    menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_AYUDA));
                }
            } else {
                if(library.getVerticalInfoImageContainers().size() > 0) {
                    menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_AYUDA));
                }
            }

            if (library.getAppUrl() != null) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_WEB));
            }
        } else if (menuType.equals(ZenvaZoConstants.MENU_TYPE_VIEWER)) {
            if (interactiveCatalog.getLibraryCatalog().isShowIndexButton()) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_INDICE));
            }
            if (interactiveCatalog != null && interactiveCatalog.getLibraryCatalog().isEnableTextSearch()) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_BUSCAR));
            }
            if (interactiveCatalog.getLibraryCatalog().getLibrary().isShowShareButton()) {
                menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_COMPARTIR));
            }
            if (interactiveCatalog.getLibraryCatalog().getLibrary().isShowBookmarksButton()) {
                // With an index page the label follows its bookmark state: bookmarked gives
                // TR_DESMARCAR_PAGINA, otherwise TR_MARCAR_PAGINA; with no index page,
                // TR_MARCAR_PAGINA appears unless the catalog's index type is CATALOG_PAGE.
                if (catalogIndexPage != null) {
                    if (catalogIndexPage.isBookmarked()) {
                        menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_DESMARCAR_PAGINA));
                    } else {
                        menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_MARCAR_PAGINA));
                    }
                } else if (!interactiveCatalog.getIndexType().equals(InteractiveCatalogIndexType.CATALOG_PAGE)) {
                    menuItems.add(I18nUtils.getTranslatedResource(R.string.TR_MARCAR_PAGINA));
                }
            }
        }
        return menuItems;
    }

    public void populateAdapter(String menuType) {
        // Clears first so repeated calls replace the labels rather than append to them.
        m_alMenuItems.clear();
        ArrayList<String> menuItems = getMenuItemsForMenuType(menuType);
        m_alMenuItems.addAll(menuItems);
    }

    public int getCount() {
        return m_alMenuItems.size();
    }

    public Object getItem(int position) {
        return m_alMenuItems.get(position);
    }

    /**
     * The id is the label's hash, so two equal labels get the same id and ids do not follow
     * positions.
     */
    public long getItemId(int position) {
        return m_alMenuItems.get(position).hashCode();
    }

    public View getView(int position, View view, ViewGroup parent) {
        ListManagerViewHolder viewHolder;
        // Reuses a recycled row only when its tag holds a holder; otherwise it inflates a row,
        // sets the library's secondary toolbar tint as the text colour once, and stores the holder
        // in the tag.
        if (view != null && view.getTag() instanceof ListManagerViewHolder) {
            viewHolder = (ListManagerViewHolder)view.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater)this.m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_menu_text, null);
            viewHolder = new ListManagerViewHolder();
            viewHolder.title = (TextView)view.findViewById(R.id.menu_item_text_title);
            viewHolder.title.setTextColor(library.getThemeToolbarTintSecondaryColor().intValue());
            view.setTag(viewHolder);
        }

        final String currentItem = (String)this.getItem(position);
        // Only a non-empty label is written into the title.
        if (!StringUtils.isEmpty(currentItem)) {
            viewHolder.title.setText(StringUtils.getStringNullSafe(m_alMenuItems.get(position)));
        }

        return view;
    }

    /**
     * Upper-cases only the first character; subject needs at least one character because charAt(0)
     * is read.
     */
    private static String ucfirst(String subject) {
        return String.valueOf(Character.toUpperCase(subject.charAt(0))) + subject.substring(1);
    }

    /**
     * Keeps the row's title view so recycled rows skip findViewById.
     */
    private static class ListManagerViewHolder {
        TextView title;
    }
}
