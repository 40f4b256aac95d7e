/*
 * Builds one grid cell per catalog: an image chosen by orientation, the title, a progress bar and
 * status text while downloading, and a row of buttons chosen by the catalog's status. The incoming
 * catalog list is held apart from the shown items, which change only when populateAdapter copies
 * it over. Download progress and step labels are kept per catalog id in two maps that redraw the
 * cell at once through notifyDataSetChanged. Every button forwards to the listener, which must be
 * set before any button is tapped.
 */
package com.zenmeren.cointeractiveviewer.activities.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.activities.library.ILibraryCatalogListListener;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalogStatus;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.cointeractiveviewer.utils.GenericUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.SizeUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One cell a catalog: its image, title, download progress and the buttons its status offers.
 */
public class CategoryListAdapter extends BaseAdapter {

    private final Context context;
    private final Library library;
    /**
     * The list last given; it is not shown until populateAdapter copies it into items.
     */
    private ArrayList<LibraryCatalog> catalogs;
    /**
     * The snapshot the grid reads; a later setCatalogs leaves it unchanged until populateAdapter
     * runs.
     */
    private final ArrayList<LibraryCatalog> items = new ArrayList<>();
    /**
     * Maps catalog id to {downloaded bytes, total bytes}. It survives populateAdapter, so a
     * catalog keeps its bar when the list is refreshed.
     */
    private final HashMap<String, long[]> progresses = new HashMap<>();
    /**
     * Maps catalog id to a step label; while a label is present it is shown instead of the sizes.
     */
    private final HashMap<String, String> labels = new HashMap<>();
    private ILibraryCatalogListListener listener;

    public CategoryListAdapter(Context context, Library library, ArrayList<LibraryCatalog> catalogs) {
        this.context = context;
        this.library = library;
        this.catalogs = catalogs;
    }

    public void setCatalogs(ArrayList<LibraryCatalog> catalogs) {
        this.catalogs = catalogs;
    }

    public void setListener(ILibraryCatalogListListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the catalogs last given. No change notification is sent from here.
     */
    public void populateAdapter() {
        // Clearing first makes each call replace the items rather than append, so calling twice
        // still shows each catalog once.
        items.clear();
        items.addAll(catalogs);
    }

    public void setCatalogAccurateProgress(LibraryCatalog catalog, long downloadedSize, long totalSize) {
        // Dropping the label lets the size text replace the step text once real sizes arrive.
        labels.remove(catalog.getCatalogId());
        progresses.put(catalog.getCatalogId(), new long[]{downloadedSize, totalSize});
        notifyDataSetChanged();
    }

    /**
     * Clears both maps, so the cell shows neither bar values nor a label; the bar's visibility
     * still follows the status.
     */
    public void endCatalogProgress(LibraryCatalog catalog) {
        labels.remove(catalog.getCatalogId());
        progresses.remove(catalog.getCatalogId());
        notifyDataSetChanged();
    }

    public void setCatalogObtainingInfoLabel(LibraryCatalog catalog) {
        labels.put(catalog.getCatalogId(), I18nUtils.getTranslatedResource(R.string.TR_OBTENIENDO_INFORMACION));
        notifyDataSetChanged();
    }

    public void setCalculatingSizeLabel(LibraryCatalog catalog) {
        labels.put(catalog.getCatalogId(), I18nUtils.getTranslatedResource(R.string.TR_CALCULANDO_TAMANO));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_category_list, parent, false);
        }
        final LibraryCatalog catalog = items.get(position);

        ImageView imageView = (ImageView) view.findViewById(R.id.item_category_list_image);
        // Every cell passes 512 as the width to decodeImage.
        imageView.setImageBitmap(GenericUtils.decodeImage(getImage(catalog), 512));

        ((TextView) view.findViewById(R.id.item_category_list_title)).setText(catalog.getTitle());

        LibraryCatalogStatus status = catalog.getStatus();
        // Only these two statuses count as downloading. They show the bar and status text and rule
        // out the archive button.
        boolean downloading = status == LibraryCatalogStatus.DOWNLOADING || status == LibraryCatalogStatus.BOUGHT_AND_DOWNLOADING;
        bindProgress(view, catalog, downloading);

        LinearLayout buttons = (LinearLayout) view.findViewById(R.id.item_category_list_buttons);
        // A recycled cell still holds the buttons of its previous catalog, so those are removed
        // before the buttons for this status are added.
        buttons.removeAllViews();
        switch (status) {
            case DOWNLOADED:
            case BOUGHT_AND_DOWNLOADED:
                addOpenButton(buttons, catalog);
                break;
            case DOWNLOADED_PENDING_UPDATE:
            case BOUGHT_AND_DOWNLOAD_PENDING_UPDATE:
                addOpenButton(buttons, catalog);
                addButton(buttons, I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZAR), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.updateLibraryCatalog(catalog);
                    }
                });
                break;
            case NOT_DOWNLOADED:
            case BOUGHT_AND_NOT_DOWNLOADED:
                addButton(buttons, I18nUtils.getTranslatedResource(R.string.TR_DESCARGAR), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.downloadLibraryCatalog(catalog);
                    }
                });
                break;
            case NOT_BOUGHT:
                String price = catalog.getPriceString();
                // With a price string such as 4.99, the label is the TR_COMPRAR text, a space and
                // that string; with no price it is the text alone.
                addButton(buttons, I18nUtils.getTranslatedResource(R.string.TR_COMPRAR) + (price != null ? " " + price : ""), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.buyLibraryCatalog(catalog);
                    }
                });
                break;
            // Every status not listed above, including both downloading ones, offers only a cancel
            // button.
            default:
                addButton(buttons, I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.cancelDownloadLibraryCatalog(catalog);
                    }
                });
                break;
        }

        // Added after the status buttons, so it comes last in the row; a catalog in either
        // downloading status never gets it.
        if (catalog.isAllowArchive() && !downloading && catalog.isDownloadedOrIsUrl()) {
            addButton(buttons, I18nUtils.getTranslatedResource(R.string.TR_ARCHIVAR), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.archiveLibraryCatalog(catalog);
                }
            });
        }
        return view;
    }

    /**
     * The image of the current orientation, or the other one when the catalog has only that.
     */
    private ImageContainer getImage(LibraryCatalog catalog) {
        boolean landscape = COIUIUtils.isCurrentOrientationForLibraryLandscape(context, library);
        ImageContainer first = landscape ? catalog.getHorizontalImageContainer() : catalog.getVerticalImageContainer();
        return first != null ? first : landscape ? catalog.getVerticalImageContainer() : catalog.getHorizontalImageContainer();
    }

    /**
     * While downloading, the bar shows the received part (or runs indeterminate until sizes are
     * known) and the text shows the label of the step or the sizes.
     */
    private void bindProgress(View view, LibraryCatalog catalog, boolean downloading) {
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.item_category_list_progress);
        TextView statusView = (TextView) view.findViewById(R.id.item_category_list_status);
        // Both lookups use the catalog id. A catalog whose progress was never reported has
        // neither, so it gets an indeterminate bar and no text.
        long[] progress = progresses.get(catalog.getCatalogId());
        String text = labels.get(catalog.getCatalogId());

        progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        // A total of zero or less means the size is not yet known, so the bar spins instead of
        // dividing by that total.
        progressBar.setIndeterminate(progress == null || progress[1] <= 0);
        if (progress != null && progress[1] > 0) {
            // The percentage uses integer division: 3,000,000 of 12,000,000 bytes gives 25, and 1
            // of 3 gives 33.
            progressBar.setProgress((int) (progress[0] * 100 / progress[1]));
            // A step label wins over the sizes, and the sizes appear only when the application's
            // setting asks for them.
            if (text == null && ZenvaZoViewerApplication.getInstance().showDownloadSizes()) {
                text = SizeUtils.sizeToString(progress[0]) + " / " + SizeUtils.sizeToString(progress[1]);
            }
        }
        // Text is cleared for cells that are not downloading, so a recycled cell shows no stale
        // label; the view is hidden when there is nothing to show.
        statusView.setText(downloading ? text : null);
        statusView.setVisibility(downloading && text != null ? View.VISIBLE : View.GONE);
    }

    /**
     * A long press on the open button offers the additional options of the catalog.
     */
    private void addOpenButton(LinearLayout buttons, final LibraryCatalog catalog) {
        // Both downloaded statuses and both pending-update statuses get this button.
        Button button = addButton(buttons, I18nUtils.getTranslatedResource(R.string.TR_ABRIR), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openLibraryCatalogFromList(catalog);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.showAdditionalOptions(catalog);
                // Returning true consumes the long press, so it does not also count as a click.
                return true;
            }
        });
    }

    /**
     * Buttons take no focus, so a tap elsewhere on the cell still reaches the grid.
     */
    private Button addButton(LinearLayout buttons, String label, View.OnClickListener onClickListener) {
        Button button = new Button(context);
        button.setText(label);
        button.setFocusable(false);
        button.setOnClickListener(onClickListener);
        buttons.addView(button);
        return button;
    }
}
