/*
 * Shows a browsable tree of knowledge categories from the local database in a list, and under any
 * positive category id its documents and events as well. onCreate builds the single adapter and
 * starts a server sync; onResume reloads the list and listens for the sync broadcasts, which
 * either reload it or, when there is no network, may show a warning. The inner adapter holds the
 * current category id, a stack of earlier ids and the selected row, and every drill-down or back
 * step changes the id and calls loadData. loadData clears the rows and runs up to three async
 * queries, whose results are appended only while that load is still the latest. getView picks one
 * of three row layouts: a plain category, a selected category with description and drill-down
 * link, or a document or event row with a thumbnail and an optional video button.
 */
package com.beltaria.airmentorx;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.data.A2DatabaseHelper;
import com.beltaria.data.KnowledgeCategory;
import com.beltaria.data.KnowledgeDocument;
import com.beltaria.data.KnowledgeEvent;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.GeneralActivity;
import com.beltaria.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the dialog and image loader, the screen keeps two flags, noData and noNetwork, which
 * checkWarningMessage combines to decide when to warn.
 */
public class KnowledgeCenterActivity extends GeneralActivity {

    /**
     * Set to true by the category query when the root level (id -1) returns no rows.
     */
    boolean noData = false;
    /**
     * Set to true by the SYNC_NO_NETWORK_AVAILABLE broadcast; the warning needs this and noData
     * both true, in either order.
     */
    boolean noNetwork = false;

    private ListView mView;
    /**
     * Loading dialog, created once in onCreate; it is shown when the root level is empty and
     * dismissed when rows arrive, a query fails, the warning fires or the screen is destroyed.
     */
    private ProgressDialog mProgress = null;
    /**
     * Used by the adapter for queries and inflation; it is set in onCreate, before the first
     * loadData call in onResume, so the queries never see it null.
     */
    private Context mContext = null;
    /**
     * Root folder for cached thumbnails; documents go under its kd subfolder and events under ae.
     */
    private File mBinaryPath;
    private ImageLoader mImageLoader;
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created before any row is bound, since getView hands thumbnails to this loader.
        mImageLoader = new ImageLoader();

        setContentView(R.layout.activity_knowledge_center);


        // On a fresh activity the field is still null, so the dialog is built here once; it is not
        // shown until a root query comes back empty.
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setTitle(R.string.dialog_loading);
        }

        // The adapter is created before the click listener and before onResume, which both use it.
        mView = (ListView) findViewById(R.id.knowledge_list_view);

        mAdpater = new KnowledgeCenterAdaptor();

        // Only category rows are enabled (see isEnabled), so taps reach this listener only for
        // categories.
        mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the selection: tapping the selected category clears it, tapping another
                // selects that one.
                mAdpater.setSelected(position);
                // Invalidating forces every row to be rebuilt, so the old and new selected
                // categories switch between layout types 0 and 1.
                mAdpater.notifyDataSetInvalidated();


            }
        });


        mView.setAdapter(mAdpater);
        mContext = this;

        // mkdirs also creates missing parents; an existing folder is left as it is.
        mBinaryPath = new File(getFilesDir().getAbsolutePath() + "/binary");
        mBinaryPath.mkdirs();

        // The sync runs outside this screen; whatever it reports arrives through the broadcasts
        // the receiver handles.
        BeltariaService.syncKnowledgeCenterFromServer(getApplicationContext());

        mHandler = new Handler();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so the list shows the current category as it stands in the
        // database after a pause.
        mAdpater.loadData();

        // Both actions go to one receiver, registered twice with different filters.
        IntentFilter filter = new IntentFilter(Messages.SYNC_KNOWLEDGE_FROM_SERVER);
        registerReceiver(mBroadCaseReceiver, filter);

        IntentFilter filter1 = new IntentFilter(Messages.SYNC_NO_NETWORK_AVAILABLE);
        registerReceiver(mBroadCaseReceiver, filter1);

    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops reloads while the screen is hidden; one call
        // removes both registrations made in onResume.
        unregisterReceiver(mBroadCaseReceiver);
        super.onPause();
    }

    /**
     * Runs on the main thread: a sync result reloads the current category, while a no-network
     * notice sets its flag and may show the warning.
     */
    private BroadcastReceiver mBroadCaseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Messages.SYNC_KNOWLEDGE_FROM_SERVER)) {
                mAdpater.loadData();
            } else if (action.equalsIgnoreCase(Messages.SYNC_NO_NETWORK_AVAILABLE)) {
                noNetwork = true;
                checkWarningMessage();
            }

        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what the image loader holds once the screen is gone.
        mImageLoader.clear();
        // The loading dialog goes with the screen, and queries still running find their load
        // outdated, so none shows it again on the closed screen.
        mProgress.dismiss();
        mAdpater.loadCount++;
    }

    /**
     * The one adapter for the screen's life; it owns the category stack, so navigation state is
     * lost when the activity is rebuilt.
     */
    private KnowledgeCenterAdaptor mAdpater;

    @Override
    public void onBackPressed() {

        // With a non-empty stack, back climbs one level instead of closing; e.g. root -1 to 5 to
        // 12, then back shows 5, back shows -1, and a third back closes the screen.
        if (mAdpater.gotoBack()) {
            return;
        }

        super.onBackPressed();

    }

    /**
     * View holder kept as the row's tag; fields the inflated layout lacks stay null, and getView
     * checks each before use.
     */
    class PlaceHolder {
        View vView;
        TextView tvGotoChild;
        TextView tvTitle;
        TextView tvDescription;
        ImageView ivThumbnail;
        TextView tvPostInformation;
        ImageView ivPlackBack;

        /**
         * The layout type this row was inflated for, compared with the position's type before
         * reuse.
         */
        int viewType = 0;
    }

    /**
     * Click handler bound to one category; it drills into that category through the adapter.
     */
    class KnowledgeGotoChild implements View.OnClickListener {
        KnowledgeCategory knowledgeCategory;

        KnowledgeGotoChild(KnowledgeCategory item) {
            knowledgeCategory = item;
        }

        @Override
        public void onClick(View v) {
            if (mAdpater != null) {
                mAdpater.gotoKowledgeCenter(knowledgeCategory);
            }
        }
    }

    /**
     * Warns only when the root level is empty and the network is unavailable; both paths call
     * this, so it fires once the second condition arrives.
     */
    protected void checkWarningMessage() {
        if (noData == true && noNetwork == true) {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
            // Dismissing first ensures the dialog shown for the empty root doesn't stay over the
            // toast.
            Toast.makeText(this, getResources().getString(R.string.server_notwork_unavailable), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Holds a mixed list of KnowledgeCategory, KnowledgeDocument and KnowledgeEvent objects; the
     * row type and binding are chosen by instanceof.
     */
    class KnowledgeCenterAdaptor extends BaseAdapter {

        /**
         * -1 stands for the root level: the categories whose parent_id is -1, with no documents or
         * events.
         */
        public int currentCategoryId = -1;
        /** Counts the loads; the queries of a load that is no longer the latest add nothing. */
        int loadCount = 0;
        /**
         * Stack of earlier category ids, pushed on drill-down and popped by gotoBack.
         */
        List<Integer> history = new ArrayList<Integer>();
        /**
         * Rows are appended per query callback, so the order across the three tables follows the
         * order the callbacks arrive in.
         */
        List<Object> items = new ArrayList<Object>();

        /**
         * Compared by reference in getItemViewType, so after a reload it must point at the new
         * object for that row.
         */
        Object selectedItem = null;

        public void loadData() {

            // Clearing and notifying at once keeps rows of the old category off screen while the
            // queries run.
            items.clear();
            notifyDataSetChanged();
            // Each query captures this number; a later load or onDestroy raises loadCount, so
            // these callbacks then add nothing.
            final int load = ++loadCount;

            {
                List<String> selectionArgs = new ArrayList<String>();
                selectionArgs.add(String.valueOf(currentCategoryId));

                // Active subcategories of the current category, ordered by orderIndex.
                A2DatabaseHelper.asyncQuery(KnowledgeCenterActivity.this.mContext,
                        "tblKnowledgeCategory",
                        null,
                        "parent_id=? AND status='y'",
                        selectionArgs.toArray(new String[selectionArgs.size()]),
                        null,
                        null,
                        "orderIndex ASC",
                        null,
                        new A2DatabaseHelper.AsyncQueryCallback() {


                            @Override
                            public void success(JSONArray objects) {

                                // The previous selection, kept so it can be matched by id against
                                // the freshly built objects.
                                KnowledgeCategory desctiptedCategory = null;

                                if (objects != null && load == loadCount) {

                                    int size = objects.length();

                                    if (selectedItem instanceof KnowledgeCategory) {
                                        desctiptedCategory = (KnowledgeCategory) selectedItem;
                                    }

                                    for (int i = 0; i < size; ++i) {
                                        try {
                                            JSONObject item = objects.getJSONObject(i);

                                            // Rows that can't be turned into a category come back
                                            // null and are skipped, as are rows that throw
                                            // JSONException.
                                            KnowledgeCategory knowledgeItem = KnowledgeCategory.loadFromDatabase(item);

                                            if (knowledgeItem == null) {
                                                continue;
                                            } else {
                                                // Re-checks the parent id of each row; a query
                                                // outdated by a later load (back, drill-down or a
                                                // reload of the same category) was already skipped
                                                // above by its load count.
                                                if (knowledgeItem.getParent_id() == currentCategoryId) {
                                                    items.add(knowledgeItem);

                                                    // Re-points the selection to the new object with the
                                                    // same id, so a selected category stays expanded
                                                    // after a reload; e.g. selected id 7 maps to the new
                                                    // row with id 7.
                                                    if ((desctiptedCategory != null) && (desctiptedCategory.getId() == knowledgeItem.getId())) {
                                                        selectedItem = knowledgeItem;
                                                    }
                                                }

                                            }
                                        } catch (JSONException e) {

                                        }
                                    }

                                    // An empty root is treated as not yet synced: the dialog stays
                                    // up and noData is set, so a later no-network notice turns it
                                    // into the warning, while a later sync broadcast reloads.
                                    if ((currentCategoryId == -1) && (size == 0)) {
                                        KnowledgeCenterActivity.this.mProgress.show();
                                        if (size == 0) {
                                            noData = true;
                                            checkWarningMessage();
                                        }
                                    } else {
                                        KnowledgeCenterActivity.this.mProgress.dismiss();
                                    }

                                    // With no selection, the first row is selected, which expands
                                    // it if it is a category.
                                    if ((selectedItem == null) && (items.size() > 0)) {
                                        selectedItem = items.get(0);
                                    }
                                    notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void failure() {
                                // A failed query only hides the dialog; the list keeps whatever
                                // the other queries added.
                                KnowledgeCenterActivity.this.mProgress.dismiss();
                            }
                        });
            }

            // Documents and events are queried only for positive ids, so the root level (-1) lists
            // categories only.
            if (currentCategoryId > 0) {
                List<String> selectionArgs = new ArrayList<String>();
                selectionArgs.add(String.valueOf(currentCategoryId));

                // Active documents of the current category, ordered by orderIndex.
                A2DatabaseHelper.asyncQuery(KnowledgeCenterActivity.this.mContext,
                        "tblKnowledgeDocument",
                        null,
                        "category_id=? AND status='y'",
                        selectionArgs.toArray(new String[selectionArgs.size()]),
                        null,
                        null,
                        "orderIndex ASC",
                        null,
                        new A2DatabaseHelper.AsyncQueryCallback() {

                            @Override
                            public void success(JSONArray objects) {

                                if (objects != null && load == loadCount) {
                                    int size = objects.length();

                                    for (int i = 0; i < size; ++i) {
                                        try {
                                            JSONObject item = objects.getJSONObject(i);

                                            KnowledgeDocument knowledgeItem = KnowledgeDocument.loadFromDatabase(item);

                                            if (knowledgeItem == null) {
                                                continue;
                                            } else {
                                                // Only documents of the current category are kept,
                                                // whatever else the query returns.
                                                if (knowledgeItem.getCategory_id() == currentCategoryId) {
                                                    items.add(knowledgeItem);
                                                }

                                            }
                                        } catch (JSONException e) {

                                        }
                                    }

                                    if ((currentCategoryId == -1) && (size == 0)) {
                                        KnowledgeCenterActivity.this.mProgress.show();
                                    } else {
                                        KnowledgeCenterActivity.this.mProgress.dismiss();
                                    }

                                    if ((selectedItem == null) && (items.size() > 0)) {
                                        selectedItem = items.get(0);
                                    }

                                    notifyDataSetChanged();

                                }

                            }

                            @Override
                            public void failure() {
                                KnowledgeCenterActivity.this.mProgress.dismiss();
                            }
                        });

                // Active events of the current category, using the same selection arguments.
                A2DatabaseHelper.asyncQuery(KnowledgeCenterActivity.this.mContext,
                        "tblKnowledgeEvent",
                        null,
                        "category_id=? AND status='y'",
                        selectionArgs.toArray(new String[selectionArgs.size()]),
                        null,
                        null,
                        "orderIndex ASC",
                        null,
                        new A2DatabaseHelper.AsyncQueryCallback() {

                            @Override
                            public void success(JSONArray objects) {

                                if (objects != null && load == loadCount) {
                                    int size = objects.length();

                                    for (int i = 0; i < size; ++i) {
                                        try {
                                            JSONObject item = objects.getJSONObject(i);

                                            KnowledgeEvent knowledgeItem = KnowledgeEvent.loadFromDatabase(item);

                                            if (knowledgeItem == null) {
                                                continue;
                                            } else {
                                                // Only events of the current category are kept,
                                                // whatever else the query returns.
                                                if (knowledgeItem.getCategory_id() == currentCategoryId) {
                                                    items.add(knowledgeItem);
                                                }

                                            }
                                        } catch (JSONException e) {

                                        }
                                    }

                                    if ((currentCategoryId == -1) && (size == 0)) {
                                        KnowledgeCenterActivity.this.mProgress.show();
                                    } else {
                                        KnowledgeCenterActivity.this.mProgress.dismiss();
                                    }

                                    if ((selectedItem == null) && (items.size() > 0)) {
                                        selectedItem = items.get(0);
                                    }

                                    notifyDataSetChanged();
                                }

                            }

                            @Override
                            public void failure() {
                                KnowledgeCenterActivity.this.mProgress.dismiss();
                            }
                        });
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {

            // Out-of-range positions give null, which isEnabled treats as not clickable.
            if (position >= items.size()) {
                return null;
            }

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids aren't stable across reloads.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a plain category, 1 the selected category, 2 a document or event; getView
            // inflates a layout per type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Object currentItem = items.get(position);

            if (currentItem instanceof KnowledgeCategory) {
                KnowledgeCategory category = (KnowledgeCategory) currentItem;

                // Reference comparison: only the exact object held in selectedItem gets the
                // expanded layout.
                if (category != selectedItem) {
                    return 0;
                } else {
                    return 1;
                }
            }

            return 2;
        }

        @Override
        public boolean isEmpty() {
            return (items.size() == 0);
        }

        @Override
        public boolean isEnabled(int position) {
            // Document and event rows are disabled as list items; their only action is the video
            // button bound in getView.
            Object item = getItem(position);
            if (item == null) {
                return false;
            }
            if (item instanceof KnowledgeCategory) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Toggle: selecting the selected row again clears the selection, so the category
         * collapses.
         */
        public void setSelected(int position) {

            Object itemSelected = getItem(position);

            if (selectedItem == itemSelected) {
                selectedItem = null;
            } else {
                selectedItem = itemSelected;
            }
        }

        /**
         * Pushes the current id before switching; e.g. from 5 into child 12 makes the stack end
         * with 5 and reloads for 12.
         */
        public void gotoKowledgeCenter(KnowledgeCategory childItem) {
            history.add(currentCategoryId);

            currentCategoryId = childItem.getId();
            loadData();
        }

        /**
         * Same as the category overload, for a raw id.
         */
        public void gotoKowledgeCenter(int id) {
            history.add(currentCategoryId);

            currentCategoryId = id;
            loadData();
        }


        public Object getSelected() {
            return selectedItem;
        }

        /**
         * Sets the selection directly, without the toggle of the int overload.
         */
        public void setSelected(Object childItem) {
            selectedItem = childItem;
        }

        /**
         * Returns false on an empty stack so onBackPressed falls through to closing the screen.
         */
        public boolean gotoBack() {
            if (history.size() == 0) {
                return false;
            } else {
                // Pops the last pushed id, then reloads for it.
                currentCategoryId = history.get(history.size() - 1);
                history.remove(history.size() - 1);
                loadData();
                return true;
            }

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (position >= items.size()) {
                return null;
            }

            // A recycled row built for another type, such as a category that just became selected,
            // is detached and dropped so a matching layout is inflated below.
            if (convertView != null) {
                PlaceHolder placeHolder = (PlaceHolder) convertView.getTag();
                if (placeHolder.viewType != getItemViewType(position) && convertView.getParent() != null) {

                    ((ViewGroup) convertView.getParent()).removeView(convertView);

                    convertView = null;
                }

            }

            if (convertView == null) {
                PlaceHolder placeHolder = new PlaceHolder();

                placeHolder.viewType = getItemViewType(position);

                if (placeHolder.viewType == 0) {
                    // attachToRoot is false because the ListView attaches the returned row itself.
                    convertView = LayoutInflater.from(KnowledgeCenterActivity.this.mContext).inflate(R.layout.item_knowledge_center_category, parent, false);

                    placeHolder.tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);

                } else if (placeHolder.viewType == 1) {
                    convertView = LayoutInflater.from(KnowledgeCenterActivity.this.mContext).inflate(R.layout.item_selected_knowledge_center_category, parent, false);

                    placeHolder.tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);
                    placeHolder.tvDescription = (TextView) convertView.findViewById(R.id.catetory_description);
                    // The drill-down link exists only in the selected layout, so a category must
                    // be selected before it can be entered.
                    placeHolder.tvGotoChild = (TextView) convertView.findViewById(R.id.catetory_goto_detail);

                } else if (placeHolder.viewType == 2) {
                    convertView = LayoutInflater.from(KnowledgeCenterActivity.this.mContext).inflate(R.layout.item_knowledge_document, parent, false);

                    placeHolder.tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);
                    placeHolder.tvDescription = (TextView) convertView.findViewById(R.id.catetory_description);
                    placeHolder.ivThumbnail = (ImageView) convertView.findViewById(R.id.catetory_binary_thumbnail);
                    placeHolder.tvPostInformation = (TextView) convertView.findViewById(R.id.catetory_post_information);

                    // Play icon over the thumbnail, made visible and clickable only for video
                    // items.
                    placeHolder.ivPlackBack = (ImageView) convertView.findViewById(R.id.home_landscape_app_icon);

                }

                placeHolder.vView = convertView;

                convertView.setTag(placeHolder);
            }

            PlaceHolder placeHolder = (PlaceHolder) convertView.getTag();

            Object currentItem = items.get(position);


            if (currentItem instanceof KnowledgeCategory) {

                final KnowledgeCategory currentCategory = (KnowledgeCategory) currentItem;

                if (placeHolder != null) {
                    if (placeHolder.tvTitle != null) {
                        // Titles and descriptions are read as HTML, so markup in the database text
                        // is rendered.
                        placeHolder.tvTitle.setText(Html.fromHtml(currentCategory.getTitle()));
                    }
                    if (placeHolder.tvDescription != null) {
                        placeHolder.tvDescription.setText(Html.fromHtml(currentCategory.getDescription()));
                    }

                    if (placeHolder.tvGotoChild != null) {
                        // A new listener on each bind keeps a recycled row pointing at the
                        // category it now shows.
                        placeHolder.tvGotoChild.setOnClickListener(new KnowledgeGotoChild(currentCategory));
                    }
                }


            } else if (currentItem instanceof KnowledgeDocument) {

                final KnowledgeDocument currentDocument = (KnowledgeDocument) currentItem;

                if (placeHolder != null) {
                    if (placeHolder.tvTitle != null) {
                        // The number is the list position plus one, counting any categories above;
                        // e.g. after two subcategories the first document reads "3. ".
                        placeHolder.tvTitle.setText(Html.fromHtml(String.valueOf(position + 1) + ". " + currentDocument.getTitle()));
                    }
                    if (placeHolder.tvDescription != null) {
                        placeHolder.tvDescription.setText(Html.fromHtml(currentDocument.getDescription()));
                    }

                    if (placeHolder.ivThumbnail != null) {

                        // Hidden first because a recycled row may still show the play icon and
                        // listener of an earlier video.
                        if (placeHolder.ivPlackBack != null) {
                            placeHolder.ivPlackBack.setClickable(false);
                            placeHolder.ivPlackBack.setOnClickListener(null);
                            placeHolder.ivPlackBack.setVisibility(View.INVISIBLE);
                        }

                        // The cache file is named after the document id; e.g. id 42 gives
                        // binary/kd/42.png under the files directory, passed with the item's
                        // thumbnail value to the loader.
                        File binaryPath = new File(KnowledgeCenterActivity.this.mBinaryPath.getAbsolutePath() + "/kd");
                        binaryPath.mkdirs();
                        KnowledgeCenterActivity.this.mImageLoader.loadImage(placeHolder.ivThumbnail,
                                binaryPath + "/" + String.valueOf(currentDocument.getId()) + ".png",
                                currentDocument.getBinaryThumbnail());


                        // Only a binary type of "video", in any letter case, gets the play icon.
                        if (currentDocument.getBinaryType().equalsIgnoreCase("video")) {
                            if (placeHolder.ivPlackBack != null) {

                                final String videoPath = currentDocument.getBinaryPath();

                                placeHolder.ivPlackBack.setClickable(false);
                                placeHolder.ivPlackBack.setVisibility(View.VISIBLE);
                                // setOnClickListener makes the view clickable again, so the icon
                                // does respond despite the setClickable(false) above.
                                placeHolder.ivPlackBack.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                                        // The stored binary path is opened as a URI with a fixed
                                        // video/mp4 type, handled by whichever app accepts it.
                                        mediaIntent.setDataAndType(Uri.parse(videoPath), "video/mp4");
                                        startActivity(mediaIntent);
                                    }
                                });
                            }

                        }

                    }

                    if (placeHolder.vView != null) {
                        // Background alternates by position: even positions such as 0 and 2 use
                        // item_document_background_ood, odd ones the other color.
                        if ((position % 2) == 0) {
                            placeHolder.vView.setBackgroundResource(R.color.item_document_background_ood);
                        } else {
                            placeHolder.vView.setBackgroundResource(R.color.item_document_background_even);
                        }

                    }

                }
            } else if (currentItem instanceof KnowledgeEvent) {

                final KnowledgeEvent currentEvent = (KnowledgeEvent) currentItem;

                if (placeHolder != null) {
                    if (placeHolder.tvTitle != null) {
                        placeHolder.tvTitle.setText(Html.fromHtml(String.valueOf(position + 1) + ". " + currentEvent.getTitle()));
                    }
                    if (placeHolder.tvDescription != null) {
                        placeHolder.tvDescription.setText(Html.fromHtml(currentEvent.getDescription()));
                    }

                    if (placeHolder.ivThumbnail != null) {
                        if (placeHolder.ivPlackBack != null) {
                            placeHolder.ivPlackBack.setClickable(false);
                            placeHolder.ivPlackBack.setOnClickListener(null);
                            placeHolder.ivPlackBack.setVisibility(View.INVISIBLE);
                        }

                        // Same as documents, but event thumbnails are cached under the ae folder.
                        File binaryPath = new File(KnowledgeCenterActivity.this.mBinaryPath.getAbsolutePath() + "/ae");
                        binaryPath.mkdirs();
                        KnowledgeCenterActivity.this.mImageLoader.loadImage(placeHolder.ivThumbnail,
                                binaryPath + "/" + String.valueOf(currentEvent.getId()) + ".png",
                                currentEvent.getBinaryThumbnail());

                        // Only a binary type of "video", in any letter case, gets the play icon.
                        if (currentEvent.getBinaryType().equalsIgnoreCase("video")) {
                            if (placeHolder.ivPlackBack != null) {

                                final String videoPath = currentEvent.getBinaryPath();

                                placeHolder.ivPlackBack.setClickable(false);
                                placeHolder.ivPlackBack.setVisibility(View.VISIBLE);
                                // As for documents, setting the listener makes the icon clickable
                                // again.
                                placeHolder.ivPlackBack.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                                        mediaIntent.setDataAndType(Uri.parse(videoPath), "video/mp4");
                                        startActivity(mediaIntent);
                                    }
                                });
                            }

                        }
                    }

                    if (placeHolder.vView != null) {
                        // Background alternates by position: even positions use
                        // item_document_background_ood, odd ones the other color.
                        if ((position % 2) == 0) {
                            placeHolder.vView.setBackgroundResource(R.color.item_document_background_ood);
                        } else {
                            placeHolder.vView.setBackgroundResource(R.color.item_document_background_even);
                        }

                    }

                }
            }

            return convertView;
        }


    }

}
