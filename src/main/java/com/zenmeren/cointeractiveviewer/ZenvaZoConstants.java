/*
 * Holds shared constants: metadata key names, launch mode values, notification payload keys and
 * type codes, action names, download retry settings, intent extra names and a URL prefix. The
 * class has only static final fields and no methods. The String and int/long fields set from
 * literals are compile-time constants, so Java copies their values into any class that uses them.
 * Changing one therefore needs those classes recompiled too.
 */
package com.zenmeren.cointeractiveviewer;

public class ZenvaZoConstants {
/*
    METADATA
*/

    public static final String METADATA_LIBRARY_ID = "LIBRARY_ID";
    public static final String METADATA_LIBRARY_URL = "LIBRARY_URL";
    public static final String METADATA_LAUNCH_MODE = "LAUNCH_MODE";
    /**
     * The key string carries a "CDS_" prefix that the constant's name lacks, so anything matching
     * this key must use that exact string.
     */
    public final static String METADATA_PASSWORD_ALGORITHM = "CDS_PASSWORD_ALGORITHM";
    public static final String METADATA_CATALOG_ID = "CATALOG_ID";
    public static final String METADATA_CUSTOM_VIEW_CLASS_NAME = "CUSTOM_VIEW_CLASS_NAME";

    public static final String METADATA_INITIAL_LOAD_LIBRARY_XML = "INITIAL_LOAD_LIBRARY_XML";
    public static final String METADATA_INITIAL_LOAD_LIBRARY_RESOURCES = "INITIAL_LOAD_LIBRARY_RESOURCES";
    public static final String METADATA_INITIAL_LOAD_LIBRARY_RESOURCES_FULL = "INITIAL_LOAD_LIBRARY_RESOURCES_FULL";
    public static final String METADATA_INITIAL_LOAD_CATALOG = "INITIAL_LOAD_CATALOG";

    public static final String METADATA_SDCARD_LOAD_LIBRARY_XML = "SDCARD_LOAD_LIBRARY_XML";
    public static final String METADATA_SDCARD_LOAD_LIBRARY_RESOURCES = "SDCARD_LOAD_LIBRARY_RESOURCES";
    public static final String METADATA_SDCARD_LOAD_CATALOG = "SDCARD_LOAD_CATALOG";

    public static final String METADATA_ALLOW_SDCARD_LOAD = "ALLOW_SDCARD_LOAD";

    public static final String METADATA_USES_DOWNLOAD_FOLDER = "USES_DOWNLOAD_FOLDER";

    /**
     * Launch mode values are bare words with no prefix, while the metadata key names above them
     * keep theirs.
     */
    public static final String LAUNCH_MODE_LIBRARY = "LIBRARY";
    public static final String LAUNCH_MODE_LIBRARY_MENU = "LIBRARY_MENU";
    public static final String LAUNCH_MODE_CATALOG = "CATALOG";
    public static final String LAUNCH_MODE_CUSTOM_VIEW = "CUSTOM_VIEW";

/*
    PARSE
*/

    public static final String PARSE_APERTURA_APP = "TIMESTAMP_APERTURA_APLICACION";

/*
    NOTIFICACIONES
*/

    public static final String NOTIFICACIONES_APS = "aps";
    public static final String NOTIFICACIONES_MESSAGE = "alert";
    public static final String NOTIFICACIONES_ACTION = "action";
    public static final String NOTIFICACIONES_TYPE = "tp";
    public static final String NOTIFICACIONES_URL = "url";
    public static final String NOTIFICACIONES_TITLE = "t";
    /**
     * NOTIFICACIONES_STATUS has the same value, "st", as NOTIFICACIONES_TYPE_STATUS below, so the
     * two cannot be told apart by value alone.
     */
    public static final String NOTIFICACIONES_STATUS = "st";
    public static final String NOTIFICACIONES_ID = "id";

    /**
     * Type codes are short strings. "st" also appears above as a key name.
     */
    public static final String NOTIFICACIONES_TYPE_TXT = "txt";
    public static final String NOTIFICACIONES_TYPE_URL = "u";
    public static final String NOTIFICACIONES_TYPE_ISSUE = "is";
    public static final String NOTIFICACIONES_TYPE_STATUS = "st";

    /**
     * These are typed Object although their values are Strings. equals against a String still
     * matches, but they need a cast wherever a String is required.
     */
    public static final Object BUY_SUBSCRIPTION_ACTION = "buysubscription";
    public static final Object BUY_CATALOG_ACTION = "buycatalog";
    public static final Object SHOW_SUBSCRIPTIONS_ACTION = "showsubscriptions";
    public static final Object OPEN_ISSUE_ACTION = "openissue";

  /*
      DOWNLOADMANAGER
  */

    public static final int DOWNLOAD_MANAGER_NUM_RETRIES = 3;
    public static final long DOWNLOAD_MANAGER_WAIT_TIME_RETRIES = 5000;

  /*
      NOTIFICATION SERVICE
  */

    public static final String EXTRA_NOTIFICATION_TITLE = "EXTRA_NOTIFICATION_TITLE";
    public static final String EXTRA_NOTIFICATION_MESSAGE = "EXTRA_NOTIFICATION_MESSAGE";
    public static final String EXTRA_NOTIFICATION_TYPE = "EXTRA_NOTIFICATION_TYPE";
    public static final String EXTRA_NOTIFICATION_URL = "EXTRA_NOTIFICATION_URL";
    public static final String EXTRA_NOTIFICATION_ISSUE_ID = "EXTRA_NOTIFICATION_ISSUE_ID";

  /*
      LAUNCH TO
  */
    public static final String MENU_TYPE_BROWSER = "MENU_TYPE_BROWSER";
    public static final String MENU_TYPE_IDIOMAS = "MENU_TYPE_IDIOMAS";
    public static final String MENU_TYPE_QUIOSCO = "MENU_TYPE_QUIOSCO";
    public static final String MENU_TYPE_VIEWER = "MENU_TYPE_VIEWER";
    public static final String MENU_TYPE_INDEX = "MENU_TYPE_INDEX";

  /*
      COI URL PREFIX
  */

    public final static String COI_PREFIX = "zenvazo://";

  /*
    INTENT EXTRAS
  */

    public static final String EXTRA_PASSWORD = "PASSWORD";
    public static final String EXTRA_USERNAME= "USERNAME";

}
