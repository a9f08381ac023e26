/*
 * A list screen of contacts backed by a ContactsAdapter: onCreate builds the avatar loader and the
 * adapter, and the adapter is then filled by one of three background tasks run on the app's main
 * executor. Each task holds the contact service and adapter through weak references, reads a
 * contact list off the UI thread and hands it to adapter.update on the UI thread. The
 * showFavorites flag, set before onCreate, picks the task. Tapping a row opens the contact's info
 * screen unless detailsOnClick is set, and flinging the list pauses avatar loading.
 */
package com.zalrebex.wispapp.screens.contactinfo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalrebex.wispapp.R;
import com.zalrebex.wispapp.WispEngine;
import com.zalrebex.wispapp.ZangiMainApplication;
import com.zalrebex.wispapp.adapter.ContactsAdapter;
import com.zalrebex.wispapp.services.ScreenService;
import com.zalrebex.wispapp.screens.BaseFragmentActivitySingle;
import com.zalrebex.wispapp.screens.thumbs.AvatarInitialLoader;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.service.ContactManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContactListFragment extends ListFragment {

    private static final String TAG = ContactListFragment.class.getSimpleName();

    /* Stores the AvatarInitialLoader which is used to asynchronously load avatar images */
    private AvatarInitialLoader avatarLoader;
    /**
     * Read only in setupAdapter, so it must be set before onCreate to take effect, as
     * AllContactsFragment does from its constructor.
     */
    private boolean showFavorites = false;
    /**
     * When true, row taps do nothing; it starts false, so taps open contact info.
     */
    private boolean detailsOnClick;

    /* The adapter for the list view */
    public ContactsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must exist before onActivityCreated and onPause touch it; onCreate runs first in the
        // fragment lifecycle.
        avatarLoader = new AvatarInitialLoader(getActivity(), R.drawable.chat_default_avatar);

        setupAdapter();
    }

    /**
     * Does its work only while adapter is null, so later calls neither replace the adapter nor
     * start another load; the list is attached before loading so the task's result lands in the
     * adapter the ListView shows.
     */
    public void setupAdapter() {

        if (adapter == null) {

            adapter = new ContactsAdapter(this,getActivity());

            setListAdapter(adapter);
            // With showFavorites set, ContactsReloader fetches getAllContacts; otherwise
            // ZangiContactsLoader fetches getZangiContacts.
            if (showFavorites) {
                loadContactsAlt();
            }
            else {
                loadContacts();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contact_list_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached here because the ListView exists only once the view has been created.
        getListView().setOnItemClickListener(itemClickListener);
        getListView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Avatar loading pauses only while the state is SCROLL_STATE_FLING; idle and touch
        // scrolling both resume it.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                final boolean pause = scrollState == SCROLL_STATE_FLING;

                if (pause) {
                    avatarLoader.setPaused(true);
                } else {
                    avatarLoader.setPaused(false);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpauses on leaving so a fling cut short by the pause does not leave the loader paused
        // when the screen returns.
        avatarLoader.setPaused(false);
    }

    /**
     * Resolves the theme's listPreferredItemHeight attribute and converts it to whole pixels with
     * the default display's metrics; the cast truncates, so 48.7 px becomes 48.
     */
    private int getListItemHeight() {
        TypedValue typedValue = new TypedValue();
        try {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        } catch (Exception ex) {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        }
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = (int) typedValue.getDimension(metrics);
        return height;
    }

    /**
     * Clears the adapter's search key first so the fresh list is shown unfiltered, then fetches
     * getZangiContacts in the background; does nothing while adapter is null, that is before
     * onCreate.
     */
    public void loadContacts() {
        if (adapter != null) {
            //search clear
            adapter.setSearchKey("");
            new ZangiContactsLoader(getContactRepository(), adapter).executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
        }
    }

    /**
     * Same as loadContacts but fetches getAllContacts through ContactsLoader.
     */
    public void loadContactsAsync() {
        if (adapter != null) {
            //search clear
            adapter.setSearchKey("");
            new ContactsLoader(getContactRepository(), adapter).executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
        }
    }

    /**
     * Also fetches getAllContacts; the reloader's code matches ContactsLoader.
     */
    public void loadContactsAlt() {
        if (adapter != null) {
            //search clear
            adapter.setSearchKey("");
            new ContactsReloader(getContactRepository(), adapter).executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
        }
    }

    /**
     * Looked up from the engine singleton on every call rather than cached.
     */
    private com.zalrebex.zangi.core.service.ContactManager getContactRepository() {
        return WispEngine.getInstance().getContactService();
    }

    private ScreenService getNavigator() {
        return WispEngine.getInstance().getScreenService();
    }

    /**
     * Replaces the adapter's list with a caller-filtered result; the adapter must already exist,
     * so call only after onCreate.
     */
    public void updateContacts(List<ZangiContact> contacts, String searchKey) {
        adapter.update(contacts, searchKey);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

            InputMethodManager inputManager = (InputMethodManager) ContactListFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Rows are ZangiContact objects from the adapter; only the contact's ext id is handed
            // on.
            ZangiContact contact = (ZangiContact) getListAdapter().getItem(position);
            if (!detailsOnClick) {
                // Opens ContactInfoFragment inside BaseFragmentActivitySingle, passing the ext id
                // under the selectedcontactextid extra.
                getNavigator().showFragmentWithIntent(ContactInfoFragment.class,
                        new Intent(ZangiMainApplication.getContext(), BaseFragmentActivitySingle.class)
                                .putExtra("com.zalrebex.wispapp.selectedcontactextid", contact.getExtId()),
                        getActivity(),
                        true);
            }
        }
    };

    /**
     * Loads every contact with getAllContacts off the UI thread; both references are weak, so the
     * task keeps neither the service nor the adapter alive, and if either has been cleared the
     * fetch returns null or the update is skipped.
     */
    private static final class ContactsLoader extends AsyncTask<Void, Void, List<ZangiContact>> {

        private final WeakReference<com.zalrebex.zangi.core.service.ContactManager> repositoryRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        public ContactsLoader(com.zalrebex.zangi.core.service.ContactManager repository, ContactsAdapter adapter) {
            this.repositoryRef = new WeakReference<>(repository);
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... params) {
            return fetchContacts(params);
        }

        protected void onPostExecute(List<ZangiContact> contacts) {
            applyContacts(contacts);
        }

        protected List<ZangiContact> fetchContacts(Void... params) {
            final com.zalrebex.zangi.core.service.ContactManager repository = repositoryRef.get();
            // A cleared repository yields null, which is still passed to adapter.update if the
            // adapter survives.
            return repository == null ? null : repository.getAllContacts();
        }

        protected void applyContacts(List<ZangiContact> contacts) {
            final ContactsAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.update(contacts);
            }
        }

    }

    /**
     * Behaves exactly like ContactsLoader; used by loadContactsAlt.
     */
    private static final class ContactsReloader extends AsyncTask<Void, Void, List<ZangiContact>> {

        private final WeakReference<com.zalrebex.zangi.core.service.ContactManager> repositoryRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        public ContactsReloader(com.zalrebex.zangi.core.service.ContactManager repository, ContactsAdapter adapter) {
            this.repositoryRef = new WeakReference<>(repository);
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... params) {
            return fetchContacts(params);
        }

        protected void onPostExecute(List<ZangiContact> contacts) {
            applyContacts(contacts);
        }

        protected List<ZangiContact> fetchContacts(Void... params) {
            final com.zalrebex.zangi.core.service.ContactManager repository = repositoryRef.get();
            return repository == null ? null : repository.getAllContacts();
        }

        protected void applyContacts(List<ZangiContact> contacts) {
            final ContactsAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.update(contacts);
            }
        }

    }

    /**
     * Differs from ContactsLoader only in calling getZangiContacts instead of getAllContacts.
     */
    private static final class ZangiContactsLoader extends AsyncTask<Void, Void, List<ZangiContact>> {

        private final WeakReference<com.zalrebex.zangi.core.service.ContactManager> repositoryRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        public ZangiContactsLoader(com.zalrebex.zangi.core.service.ContactManager repository, ContactsAdapter adapter) {
            this.repositoryRef = new WeakReference<>(repository);
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... params) {
            return fetchContacts(params);
        }

        protected void onPostExecute(List<ZangiContact> contacts) {
            applyContacts(contacts);
        }

        protected List<ZangiContact> fetchContacts(Void... params) {
            final com.zalrebex.zangi.core.service.ContactManager repository = repositoryRef.get();
            return repository == null ? null : repository.getZangiContacts();
        }

        protected void applyContacts(List<ZangiContact> contacts) {
            final ContactsAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.update(contacts);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Takes effect only if called before onCreate, since setupAdapter reads it once while creating
     * the adapter.
     */
    public void setShowFavorites(boolean showFavorites) {
        this.showFavorites = showFavorites;
    }
}
