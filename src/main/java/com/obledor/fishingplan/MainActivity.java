/*
 * Hosts the app's map, marks list and schemes list screens and keeps the data behind them in
 * memory. User marks live in placemarkMap, with placemarkList rebuilt from its values after every
 * change and the whole map saved through placemarkRepository. Installed schemes are found by
 * scanning scheme folders for an "info" file into installedSchemes (title to folder name), while
 * the downloadable catalog arrives from SchemeLoader into schemeMap (keyed by scheme id). Buying a
 * scheme runs buy dialog, Google sign-in, billing purchase, then DownloadService downloads whose
 * progress updates schemeMap and the schemes screen. The download and location services are bound
 * in onStart and released in onStop, and several scheme-folder operations share the
 * MainActivity.class lock.
 */
package com.obledor.fishingplan;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.obledor.fishingplan.billing.BillingListener;
import com.obledor.fishingplan.billing.BillingManager;
import com.obledor.fishingplan.drawer.NavigationDrawerFragment;
import com.obledor.fishingplan.drawer.NavigationListener;
import com.obledor.fishingplan.map.Mark;
import com.obledor.fishingplan.map.MarkData;
import com.obledor.fishingplan.map.MapFragment;
import com.obledor.fishingplan.map.MarkDetailsFragment;
import com.obledor.fishingplan.map.MarksFragment;
import com.obledor.fishingplan.map.SchemesFragment;
import com.obledor.fishingplan.network.DownloadService;
import com.obledor.fishingplan.network.SchemeInfo;
import com.obledor.fishingplan.network.SchemeLoader;
import com.obledor.fishingplan.service.LocationForegroundService;
import com.obledor.fishingplan.util.AppFileUtils;
import com.obledor.fishingplan.util.LayerStorage;
import com.obledor.fishingplan.util.UpdateNotifier;
import com.obledor.fishingplan.util.UserMarkStore;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The implemented interfaces are callbacks that the fragments, billing manager, scheme loader,
 * download service, mark store and UpdateNotifier call back into, so most public methods here run
 * at their request rather than from this class.
 */
public class MainActivity extends BaseActivity
        implements MarkManager,
        TrackingController,
        NavigationListener,
        GoogleApiClient.OnConnectionFailedListener,
        BillingListener, MapCallbacks, SchemeLoader.SchemeLoadCallback, PlanManager, DownloadService.DownloadCallback, UserMarkStore.MarkHost, Observer {

    /**
     * Created in initComponents as a UserMarkStore and used for every load, save, import and
     * storage-path lookup of user marks.
     */
    private LayerStorage placemarkRepository;
    /**
     * Reused from the fragment manager by tag when the activity is recreated, so the same instance
     * keeps being shown by switchFragmentByMode, showMapFragment and removePlan.
     */
    private MapFragment mapFragment = null;

    /**
     * Built in buildGoogleSignInClient and auto-managed with this activity's lifecycle, and used
     * only to create the sign-in intent.
     */
    private GoogleApiClient googleApiClient;


    /** Управление кликами клавиши "Назад" во фрагментах */
    private long lastBackPressTime;

    /** Permissions that need to be explicitly requested */
    private static final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Requested with request code 1 by clearMarks, whose result always leads to startSchemeCheck.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /** Выбранный пункт навигации */
    private int fragmentMode = 0;
    /**
     * Kept in step with the screen so resetSchemes and onDownloadProgress can tell whether the
     * schemes list is visible before pushing updates to it.
     */
    private BaseFragment currentFragment = null;
    /**
     * Always rebuilt from placemarkMap.values() rather than edited in place, so its order follows
     * the HashMap, and getLastId and addPoint read its last element.
     */
    private List<Mark> placemarkList = new ArrayList<>();

    /**
     * Keyed by mark id, so adding a mark whose id already exists replaces the old one instead of
     * duplicating it.
     */
    private Map<Long, Mark> placemarkMap = new HashMap<>();

    /** Доступные схемы */
    private Map<String, SchemeInfo> schemeMap = null;

    /** Управление покупкой и загрузкой схем */
    private BillingManager schemeDownloader;
    /**
     * Set by onPurchaseCountReceived and compared both with completedDownloads and with the count
     * of installed schemes to decide when downloading is finished.
     */
    private int expectedDownloads;
    /**
     * Incremented once per onSchemeInstalled call and never reset here, so it counts installs over
     * the whole activity lifetime.
     */
    private int completedDownloads = 0;

    /** Имя выбираемой схемы */
    private String pendingScheme = null;

    /** Установленные на устройство схемы */
    private Map<String, String> installedSchemes = null;

    /** Сервис загрузки схем */
    private DownloadService downloadService = null;

    /** Location tracking service */
    private LocationForegroundService locationService = null;
    /**
     * True only between onServiceConnected and onServiceDisconnected of locationConnection.
     */
    private boolean locationBound;
    /**
     * While true, onSchemeInstalled skips rescanning folders and removePlan skips moving the
     * camera to the scheme; only clearLoadingPaused changes it here, setting it false.
     */
    private boolean loadingPaused = false;


    /**
     * Holds the most recent progress dialog so the download-finished callback can close it from
     * the UI thread.
     */
    private AlertDialog dialog = null;

    /** Navigation drawer */
    private DrawerLayout drawerLayout;
    /**
     * Used for drawer open/close, item highlighting and enabling, and for the up-button handling
     * in onOptionsItemSelected.
     */
    private NavigationDrawerFragment navigationDrawer;

    /**
     * This removes the directory with everything under it, subfolders included.
     * A path that is not a directory is ignored.
     */
    private void deleteDirectory(String path) {
        // FileUtils.deleteQuietly swallows failures, so a folder that cannot be removed is left in
        // place with no error.
        File file = new File(path);
        if (file.isDirectory()) {
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Back closes an open drawer first; on the map screen it needs a second press within two
     * seconds to exit; on any other screen it returns to the map and highlights navigation item 0.
     */
    @Override
    public void onBackPressed() {

        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();

        } else {

            if (getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container) instanceof MapFragment) {

                // The left operand reads the previous press time before the assignment stores the
                // current one, e.g. last press at 10000 ms and now 11500 ms gives 12000 > 11500,
                // so the activity finishes; at 12500 ms a toast is shown instead and the timer
                // restarts.
                if (lastBackPressTime + 2 * 1000 > (lastBackPressTime = System.currentTimeMillis())) {
                    finish();
                } else {
                    showShortToast(getResources()
                            .getString(R.string.click_back_again_to_exit));
                }
            } else {
                // Returning to the map from another screen also resets the drawer highlight to
                // item 0 so it matches the visible fragment.
                showMapFragment();
                navigationDrawer.selectItem(0);
            }
        }
    }

    /**
     * Order matters: the scheme maps must exist before ensureDefaultScheme scans into
     * installedSchemes, and the map fragment must be in place before initComponents, whose later
     * callbacks use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Started through the application context so the S3 transfer service is not tied to this
        // activity instance.
        getApplicationContext().startService(new Intent(getApplicationContext(), TransferService.class));

        // Установленные карты
        installedSchemes = new HashMap<>();
        schemeMap = new HashMap<>();

        // Copies the bundled default scheme on first run and fills installedSchemes, so
        // loadKmlScheme and removePlan can find at least that scheme.
        ensureDefaultScheme();

        // Registered here and removed in onDestroy; every notification from UpdateNotifier reruns
        // ensureDefaultScheme through update.
        UpdateNotifier.getInstance().addObserver(this);

        // Navigation drawer
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        navigationDrawer = (NavigationDrawerFragment)getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout);

        // Карта
        mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);

        // A fresh map fragment is created only when none survived from a previous instance of the
        // activity.
        if (mapFragment == null) {
            mapFragment = MapFragment.newInstance(this);
        }

        replaceFragment(R.id.fragment_container, mapFragment);
        currentFragment = mapFragment;

        // Loads user marks, prepares sign-in and may show the schemes-update dialog; it must run
        // after the map fragment exists.
        initComponents();
    }

    /**
     * Stops the download service as well as unbinding, so downloads do not outlive the activity
     * through this start, and detaches the observer so the singleton stops calling into this
     * activity.
     */
    @Override
    protected void onDestroy() {
        final Intent serviceIntent = new Intent(this, DownloadService.class);
        stopService(serviceIntent);
        UpdateNotifier.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Menu items reach the drawer toggle only while the drawer is enabled, which setMarkerMode
     * controls; this method always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (navigationDrawer.isDrawerEnabled()) {
            navigationDrawer.onOptionsItemSelected(menuItem);
        }
        return false;
    }

    /**
     *
     * Обработка результатов запроса разрешений
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // В зависимости от кода запроса ...
        switch (requestCode) {

            // ... разрешение на геолокацию
            case 2: {
                // Request code 2 comes from startSchemeCheck; the grant results are handed to the
                // map fragment to decide whether location can be shown.
                mapFragment.onPermissionsResult(grantResults);
                break;
            }
            // ... или доступ к памяти устройства: запуск поиска схем
            case 1: {
                // Request code 1 comes from clearMarks; the scheme check runs whatever the user
                // answered, because grantResults are not read here.
                startSchemeCheck();
                break;
            }
        }

    }

    // Запуск проверки установленных карт
    private void startSchemeCheck() {
        // The loader reports back through onSchemesLoaded, which fills schemeMap and creates the
        // billing manager.
        new SchemeLoader().loadSchemes(this, this);
        // Shows the default scheme on the map right away; if it is not in installedSchemes,
        // removePlan only shows the not-installed toast.
        removePlan("Вяча вдх.");
        // Location permission is requested last, with code 2, so its answer reaches
        // mapFragment.onPermissionsResult.
        ActivityCompat.requestPermissions(
                this,
                PERMISSIONS_LOCATION,
                2
        );
    }

    /**
     * @return включенная схема
     */
    private String getCurrentSchemeName() {
        // Falls back to the default scheme title when nothing has been stored; only
        // ensureDefaultScheme writes this key here.
        SharedPreferences settings = getSharedPreferences("PREFERENCES_KEY",
                Context.MODE_PRIVATE);
        return settings.getString("CURRENT_SCHEME_PREFERENCE", "Вяча вдх.");
    }

    /** Service connection for downloads */
    private final ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast holds only for the local binder that DownloadService returns, which is why
            // this connection is used only with that service.
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }
    };

    /** Service connection for location tracking */
    private final ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            LocationForegroundService.LocalBinder binder = (LocationForegroundService.LocalBinder) service;
            // The location service is asked for updates right after binding when
            // AppFileUtils.isLocationServiceEnabled reports false for it.
            locationService = binder.getService();
            locationBound = true;
            if (!AppFileUtils.isLocationServiceEnabled(locationService))
                locationService.requestLocationUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
            locationBound = false;
        }
    };

    /**
     * The download service is started as well as bound, so it keeps running after onStop unbinds
     * it, until onDestroy stops it; the location service is only bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Bind download service
        Intent downloadIntent = new Intent(this, DownloadService.class);

        // Starting before binding keeps the service alive independently of the binding.
        startService(downloadIntent);
        bindService(downloadIntent, downloadConnection, Context.BIND_AUTO_CREATE);

        // Bind location service
        Intent locationIntent = new Intent(this, LocationForegroundService.class);

        bindService(locationIntent, locationConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The download connection is unbound only once onServiceConnected has set downloadService,
        // while the location connection is unbound unconditionally.
        if (downloadService != null) {
            unbindService(downloadConnection);
        }
        // Unbind location service
        unbindService(locationConnection);
    }

    /**
     * Marks must be loaded before any fragment asks for them, and the sign-in client must exist
     * before startSignIn builds its intent.
     */
    private void initComponents() {

        placemarkRepository = new UserMarkStore(this);
        loadPlacemarks();

        // Подключение и авторизация GooglePlaySignin-клиента
        buildGoogleSignInClient();

        showSchemesUpdateDialog();
    }

    /** Метод загрузки схемы/разметки в зависимости от выбранной схемы */
    private void loadKmlScheme() {

        Log.d("LOG_TAG", "initKml");

        // Shares the MainActivity.class lock with ensureDefaultScheme, switchFragmentByMode and
        // onSchemesLoaded so installedSchemes is not read while a rescan is changing it.
        synchronized (MainActivity.class) {

            String schemaName = getCurrentSchemeName();

            // The stored scheme title is translated into its folder name through installedSchemes;
            // a title with no installed folder falls to the not-installed toast.
            String schemeFolderName = installedSchemes.get(schemaName);

            if (schemeFolderName != null) {

                String schemePath = AppFileUtils.getAppFilesPath(this)
                        + File.separator
                        + schemeFolderName;

                mapFragment.showKml(schemePath);

            } else {
                //EmptyScheme
                onPlanSelected(getResources().getString(R.string.not_installed));
            }
        }
    }

    /** Метод поиска установленных схем */
    private void scanInstalledSchemes() {

        // The default scheme folder only serves to find its parent directory, whose subfolders are
        // treated as the installed schemes.
        File mainSchemeDirPath = new File(AppFileUtils.resolveStoragePath(this, "viacha"));
        File schemeParent = mainSchemeDirPath.getParentFile();

        File[] schemeDirs = schemeParent.listFiles();
        // Each subfolder is one scheme candidate; plain files in the parent directory are ignored.
        for (File path : schemeDirs) {
            if (path.isDirectory()) {
                String name = "";

                // The "info" file holds the scheme title, which becomes the key in
                // installedSchemes.
                File checkFile = new File(path + File.separator + "info");
                if (checkFile.exists()) {
                    try {
                        name = FileUtils.readFileToString(checkFile, "UTF-8");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A folder without an info file is deleted, yet it is still recorded below
                    // under the empty title, which the schemes list skips when it collects names.
                    deleteDirectory(path.getAbsolutePath());
                }

                // Later folders with the same title overwrite earlier ones, and an unreadable info
                // file also leaves the title empty.
                installedSchemes.put(name, path.getName());
            }
        }
    }

    /** Загрузить метки из хранилища */
    private void loadPlacemarks() {
        // The store returns the full map; the list is derived from it so both views start out
        // consistent.
        placemarkMap = placemarkRepository.loadLayers(this);
        placemarkList = new ArrayList<>(placemarkMap.values());
    }

    /** Удаление установленной схемы */
    private void resetSchemes() {

        // The default scheme folder is removed first, then each scheme known to both schemeMap and
        // installedSchemes loses its folder and its installed and downloading flags.
        File mainSchemeDir = new File(AppFileUtils.resolveStoragePath(getApplicationContext(), "viacha"));

        deleteDirectory(mainSchemeDir.getAbsolutePath());

        // Only catalog schemes whose title is installed are touched, so folders of schemes absent
        // from schemeMap are not deleted here.
        for (String key : schemeMap.keySet()) {

            SchemeInfo si = schemeMap.get(key);

            String installedFolder = installedSchemes.get(si.getTitle());

            if (installedFolder != null) {
                schemeMap.get(key).setInstalled(false);
                schemeMap.get(key).setDownloading(false);

                // The folder is resolved from the scheme's name, not from the folder name stored
                // in installedSchemes.
                File folder = new File(AppFileUtils.resolveStoragePath(getApplicationContext(), si.getName()));

                // Удаление папки установленной схемы
                deleteDirectory(folder.getAbsolutePath());
            }
        }

        // Clearing the map means later lookups report every scheme as not installed until
        // scanInstalledSchemes runs again.
        installedSchemes.clear();

        if (currentFragment instanceof SchemesFragment) {
            ((SchemesFragment)currentFragment).updateSchemes(schemeMap);
        }
    }

    /** Выбор нужного фрагмента в зависимости от выбранного пользователем пункта
     * навигации */
    private void switchFragmentByMode() {

        BaseFragment fragment;

        // fragmentMode comes from the drawer position: 0 shows the map, 1 the marks list, 2 the
        // schemes list, and any other value throws.
        switch (fragmentMode) {

            case 0: {
                fragment = (BaseFragment) getSupportFragmentManager()
                        .findFragmentByTag(MapFragment.TAG);

                // When the tag lookup finds nothing, the field instance is reused instead of
                // creating a new map fragment.
                if (fragment == null) {
                    fragment = mapFragment;
                }

                break;
            }
            case 1: {
                fragment = (BaseFragment) getSupportFragmentManager()
                        .findFragmentByTag(MarksFragment.TAG);

                if (fragment == null) {
                    fragment = MarksFragment.newInstance(this);
                }
                break;
            }
            case 2: {

                // Only installed titles are passed to the schemes screen; the empty title recorded
                // for folders without an info file is left out.
                List<String> schemeNames = new ArrayList<>();

                synchronized (MainActivity.class) {
                    for (String key : installedSchemes.keySet()) {
                        if (!key.isEmpty()) {
                            schemeNames.add(key);
                        }
                    }
                    fragment = (BaseFragment) getSupportFragmentManager()
                            .findFragmentByTag(SchemesFragment.TAG);

                    // The installed flags in schemeMap are recomputed from installedSchemes before
                    // the map is given to the fragment, so the list reflects the current folders.
                    refreshSchemeStates();

                    if (fragment == null) {
                        fragment = SchemesFragment.newInstance(this, schemeNames, schemeMap);
                    } else {
                        ((SchemesFragment)fragment).setData(schemeNames, schemeMap);
                    }
                }

                break;
            }
            // Any position outside 0 to 2 is rejected with an exception.
            default:
                throw new IllegalStateException("Wrong fragment type");
        }

        if (fragment != null) {
            replaceFragmentWithBackStack(
                    R.id.fragment_container,
                    fragment,
                    true
            );
        }
        currentFragment = fragment;
    }

    /**
     * Marks a catalog scheme installed exactly when its title has a folder in installedSchemes,
     * clearing the flag for all others.
     */
    private void refreshSchemeStates() {
        for (String key : schemeMap.keySet()) {
            SchemeInfo si = schemeMap.get(key);
            si.setInstalled(installedSchemes.get(si.getTitle()) != null);
        }
    }

    /**
     * Prefers the fragment already registered under the map tag and falls back to the field
     * instance, adding the switch to the back stack.
     */
    private void showMapFragment() {

        BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
                .findFragmentByTag(MapFragment.TAG);

        replaceFragmentWithBackStack(
                R.id.fragment_container,
                fragment != null ? fragment : mapFragment,
                true
        );
    }
    /**
     * The dialog appears while the stored marker value is not 100 and the user has not turned it
     * off; onDownloadProgress writes 100 once every expected download is installed.
     */
    private void showSchemesUpdateDialog() {

        final SharedPreferences settings = getSharedPreferences("PREFERENCES_KEY",
                Context.MODE_PRIVATE);
        final int schemesUpdateAppVersion = settings
                .getInt("SCHEMES_UPDATE_APP_VERSION_PREFERENCE", 0);

        final boolean showSchemesNeedUpdateDialog = settings.getBoolean(
                "SHOW_SCHEMES_NEED_UPDATE_DIALOG_PREFERENCE", true);

        // Both conditions must hold: an earlier "do not show again" answer suppresses the dialog
        // even while the marker value is still missing.
        if (schemesUpdateAppVersion != 100 && showSchemesNeedUpdateDialog) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.after_app_update_schemes_need_updated);

            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            // Only this button stores the flag, so closing with the positive button shows the
            // dialog again on the next start.
            builder.setNegativeButton(R.string.do_not_show_message_again,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("SHOW_SCHEMES_NEED_UPDATE_DIALOG_PREFERENCE", false);
                            editor.apply();
                        }
                    });
            AlertDialog updateDialog = builder.create();
            updateDialog.show();
        }
    }

    /**
     * Runs under the MainActivity.class lock so the copy and rescan do not interleave with
     * loadKmlScheme, switchFragmentByMode or onSchemesLoaded.
     */
    private void ensureDefaultScheme() {
        synchronized (MainActivity.class) {
            String mainSchemeFolder = AppFileUtils.resolveStoragePath(this, "viacha");
            File mainFile = new File(mainSchemeFolder);

            // The current-scheme preference is reset to the default title only when the default
            // folder had to be recreated.
            if (!mainFile.exists()) {
                copyDefaultScheme();
                SharedPreferences settings = getSharedPreferences("PREFERENCES_KEY",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("CURRENT_SCHEME_PREFERENCE", "Вяча вдх.");
                editor.apply();
            }

            // The rescan always runs, so installedSchemes is refreshed even when nothing was
            // copied.
            scanInstalledSchemes();
        }
    }

    /**
     * Copies the PNG assets into the default scheme folder on a background thread;
     * copyDefaultScheme does not wait for it to finish.
     */
    private class CopySchemesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... lists) {
            AppFileUtils.copyPngAssets(getApplicationContext(), AppFileUtils.resolveStoragePath(getApplicationContext(), "viacha"));
            return null;
        };
    }

    /**
     * Does nothing when the default scheme folder exists; otherwise it recreates the folder, its
     * images, its doc.kml and its info file.
     */
    private void copyDefaultScheme() {

        // Копирование дефолтной схемы, если ее еще нет на устройстве
        String mainSchemeFolder = AppFileUtils.resolveStoragePath(this, "viacha");
        File mainFile = new File(mainSchemeFolder);

        if (!mainFile.exists()) {
            mainFile.mkdirs();

            // The asset copy runs concurrently with the KML and info writes below.
            new CopySchemesTask().execute();

            // doc.kml is produced from a raw resource, with
            // AppFileUtils.replaceStoragePlaceholders given the default folder name and writing
            // the result to the destination file.
            InputStream kmlDocIs = getResources().openRawResource(R.raw.doc);

            String docDestPath = AppFileUtils.resolveStoragePath(this, "viacha") + File.separator + "doc.kml";

            try {

                OutputStream docOs = new FileOutputStream(docDestPath);

                AppFileUtils.replaceStoragePlaceholders(this, "viacha", kmlDocIs, docOs);

                kmlDocIs.close();
                docOs.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Writing the default title into "info" is what makes scanInstalledSchemes record this
            // folder under that title.
            File file = new File(mainSchemeFolder + File.separator + "info");

            try {
                FileUtils.write(file, "Вяча вдх.", "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Создание и отображение диалогового окна загрузки */
    private void showProgressDialog(int dialogTextResId) {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setMessage(dialogTextResId);
        builder.setPositiveButton(R.string.close_anyway,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });
        builder.setCancelable(true);
        // The dialog is kept in a field so that onDownloadsFinished can dismiss it later.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The argument is used as a schemeMap key, which onSchemesLoaded fills with scheme ids, and
     * the dialog title shows that entry's title.
     */
    private void showBuyDialog(final String schemeName) {

        // Диалоговое окно покупки
        View view = getLayoutInflater().inflate(R.layout.dialog_buy, null);

        AlertDialog.Builder builder
                = new AlertDialog.Builder(MainActivity.this);
        builder.setView(view);

        final TextView tv = view.findViewById(R.id.buy_title);
        // Throws if the argument has no entry in schemeMap, so the catalog must be loaded before
        // this dialog is opened.
        tv.setText(schemeMap.get(schemeName).getTitle());

        final AlertDialog buyDialog = builder.create();

        // Прозрачный фон диалогового окна
        buyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Действие кнопки покупки
        Button button = view.findViewById(R.id.buy_button);
        // Buying closes the dialog and starts the sign-in step, which remembers the scheme for the
        // purchase that follows.
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buyDialog.dismiss();
                        startPurchase(schemeName);
                    }
                }
        );

        // Действие кнопки отмены
        button = view.findViewById(R.id.cancel_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyDialog.dismiss();
            }
        });

        buyDialog.show();

        // The width comes from a dimension resource and is applied to the dialog window once it is
        // showing; the height wraps the content.
        buyDialog.getWindow().setLayout(getDimensionPx(
                R.dimen.dialog_buy_width), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Creates the billing manager once; onSchemesLoaded and startDownload both call this so
     * whichever runs first creates it.
     */
    private void initBillingManager() {
        if (schemeDownloader == null) {
            schemeDownloader = new BillingManager(this, this);
        }
    }

    /** Выбор схемы пользователем для загрузки */
    public void startDownload(String schemeName) {

        // pendingScheme is cleared before purchasing, so a later sign-in result restarts the
        // purchase with an empty name.
        pendingScheme = "";

        initBillingManager();

        // Billing outcomes return through onPurchaseCountReceived, onPurchasesLoaded,
        // onNoPurchases or onPurchaseCancelled.
        schemeDownloader.purchase(this, schemeName);
    }

    /**
     * Shares the marks storage location through a FileProvider content URI, granting the receiving
     * app read access.
     */
    @Override
    public void startTracking() {

        File storageDir = new File(placemarkRepository.getStoragePath(this));

        // The FileProvider authority used here is the application's package name.
        Uri contentUri = FileProvider
                .getUriForFile(this, getApplicationContext().getPackageName(), storageDir);

        startActivity(Intent.createChooser(
                new Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, contentUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setType("application/octet-stream"),
                getResources().getString(R.string.share_file_with_marks)));
    }

    /** Поиск файла личных меток для импорта при помощи интента*/
    @Override
    public void stopTracking() {

        // Any application able to return an octet-stream file can answer; the picked file arrives
        // in onActivityResult under request code 1.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/octet-stream");
        try {
            startActivityForResult(Intent.createChooser(
                    intent,
                    getResources().getString(R.string.select_file_to_download)),
                    1);
        } catch (ActivityNotFoundException ane) {
            showShortToast(getResources().getString(R.string.install_file_manager));
        }
    }

    public void showShortToast(String text) {

        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /** Запоминает выбранную схему и запускает вход в аккаунт Google */
    public void startPurchase(String schemeName) {

        pendingScheme = schemeName;

        startSignIn();
    }

    /**
     * The sign-in result comes back in onActivityResult under request code 2, which continues the
     * purchase.
     */
    public void startSignIn() {
        final Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 2);
    }

    /**
     * Requests an ID token and the email address for the Google account that startSignIn will sign
     * in.
     */
    private void buildGoogleSignInClient() {

        final GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();


        final GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);

        // Auto-manage connects and disconnects the client with this activity and reports failures
        // to onConnectionFailed.
        builder.enableAutoManage(this, this);

        builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);

        googleApiClient = builder.build();

    }

    /**
     * With nothing bought, the default scheme is recreated if needed so the map still has a scheme
     * after showPlans removed them all.
     */
    @Override
    public void onNoPurchases() {
        clearLoadingPaused();
        ensureDefaultScheme();
        showShortToast("У вас нет купленых схем");
    }

    /**
     * Downloads start only while the download service is bound; the default scheme is also
     * restored if resetSchemes removed it.
     */
    @Override
    public void onPurchasesLoaded(List<Purchase> purchases) {

        // downloadService is null before onServiceConnected and after onServiceDisconnected, in
        // which case the purchases are not downloaded.
        if (downloadService != null) {
            downloadService.startDownloads(purchases, schemeMap, this);
        }

        copyDefaultScheme();
    }

    /**
     * Called from the download service, so the dialog is closed on the UI thread.
     */
    @Override
    public void onDownloadsFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Also posted to the UI thread, because the dialog must be built and shown there.
     */
    @Override
    public void onDownloadsStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(R.string.schemes_downloading_in_process);
            }
        });
    }

    /**
     * The connection error text is shown as a long toast.
     */
    @Override
    public void onConnectionFailed(ConnectionResult error) {
        onPlanSelected(error.getErrorMessage());
    }

    @Override
    public void onPurchaseCancelled() {
        // nothing
    }

    /**
     * The count is kept so later install and progress callbacks can detect that every purchased
     * scheme has arrived.
     */
    @Override
    public void onPurchaseCountReceived(int count) {
        expectedDownloads = count;
    }

    /**
     * Request code 1 returns from the file chooser started in stopTracking, code 2 from Google
     * sign-in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {

            case 1:
                // A cancelled chooser delivers no data, and the import is skipped; otherwise new
                // marks are numbered from getLastId.
                if (resultData != null) {
                    Uri dataUri = resultData.getData();
                    placemarkRepository.importFile(dataUri, this, getLastId());
                }
                break;

            case 2:
                // The returned task is not read, so startDownload runs with pendingScheme whatever
                // the sign-in outcome was.
                GoogleSignIn.getSignedInAccountFromIntent(resultData);
                startDownload(pendingScheme);
                break;
        }
    }

    /* Интерфейсные методы */
    @Override
    public Map<Long, Mark> getMarks() {
        return placemarkMap;
    }

    /**
     * Takes the id of the last element in placemarkList, narrowed to int, or 0 when there are no
     * marks.
     */
    @Override
    public int getLastId() {
        return placemarkList.isEmpty() ? 0 : (int) placemarkList.get(placemarkList.size() - 1).getId();
    }

    @Override
    public List<Mark> getMarks2() {
        return getPlacemarks();
    }

    /**
     * Guards against a null list by returning a new empty list, which is not stored.
     */
    public List<Mark> getPlacemarks() {
        return placemarkList == null ? new ArrayList<Mark>() : placemarkList;
    }

    // Обновление меток в зависимости от смены плана.
    @Override
    public void onPlanChanged() {
        // The map fragment redraws user marks only when it exists.
        if (mapFragment != null) {
            mapFragment.refreshUserMarks();
        }
    }

    /**
     * Restores the default scheme folder if needed and then shows the default scheme on the map.
     */
    @Override
    public void onReady() {

        ensureDefaultScheme();

        removePlan("Вяча вдх.");
    }

    /**
     * Calls the base back handling directly, skipping this class's drawer and double-press rules,
     * and then redraws the marks.
     */
    public void handleBackPress() {
        super.onBackPressed();
        onPlanChanged();
    }

    /**
     * The drawer position becomes fragmentMode, so positions map to screens as
     * switchFragmentByMode defines.
     */
    @Override
    public void onNavigationItemSelected(int position) {
        // toggleDrawer flips the drawer state, so this closes the drawer only when it is open.
        closeDrawer();
        fragmentMode = position;
        navigationDrawer.selectItem(position);
        switchFragmentByMode();
    }

    public void closeDrawer() {
        navigationDrawer.toggleDrawer();
    }

    /**
     * Opens the details screen for an unsaved mark at the tapped point; it is stored only when the
     * screen later calls addMark.
     */
    @Override
    public void addPoint(LatLng point) {
        // The id is one more than the last list element's id, e.g. a list ending with id 7 gives
        // 8, and an empty list starts at 1.
        long newId = placemarkList.size() == 0
                ? 1
                : placemarkList.get(placemarkList.size() - 1).getId() + 1;

        replaceFragmentWithBackStack(
                R.id.fragment_container,
                MarkDetailsFragment.newInstance(new Mark(newId, point), true),
                true
        );
    }

    @Override
    public void addPlan(String planTitle) {
        showBuyDialog(planTitle);
    }

    @Override
    public void removeMarkByName(String planTitle) {
        showBuyDialog(planTitle);
    }

    /**
     * Inserts or replaces the mark by id, rebuilds the list from the map and saves every mark, so
     * list, map and storage stay in step.
     */
    @Override
    public void addMark(Mark placemark) {
        // Clearing before reassigning also empties the old list object for any caller still
        // holding it from getPlacemarks.
        placemarkList.clear();
        placemarkMap.put(placemark.getId(), placemark);
        placemarkList = new ArrayList<>(placemarkMap.values());
        placemarkRepository.saveLayers(this, placemarkMap);
    }

    /**
     * Despite removing nothing, this opens the details screen for the given mark with false, like
     * showPlacemarkDetails, after pointing currentFragment back to the map.
     */
    @Override
    public void removeMark(Mark placemark) {
        currentFragment = mapFragment;
        replaceFragmentWithBackStack(
                R.id.fragment_container,
                MarkDetailsFragment.newInstance(placemark, false),
                true
        );
    }

    @Override
    public void addMark2(Mark placemark) {
        addMark(placemark);
    }

    /**
     * Removes by id with the same rebuild-and-save steps as addMark; an unknown id leaves the
     * marks unchanged but still rewrites storage.
     */
    public void deletePlacemark(MarkData placemark) {
        placemarkList.clear();
        placemarkMap.remove(placemark.getId());
        placemarkList = new ArrayList<>(placemarkMap.values());
        placemarkRepository.saveLayers(this, placemarkMap);
    }

    @Override
    public void clearMap() {
        closeDrawer();
    }

    public void showPlacemarkDetails(Mark placemark) {
        replaceFragmentWithBackStack(
                R.id.fragment_container,
                MarkDetailsFragment.newInstance(placemark, false),
                true
        );
    }

    /**
     * The map is shown first so the camera move applies to the visible map fragment.
     */
    public void showPlacemarkOnMap(MarkData placemark) {
        showMapFragment();
        mapFragment.moveCameraTo(placemark.getLatLng().latitude, placemark.getLatLng().longitude, true);
    }

    /**
     * Runs the scheme check at once when storage read permission is granted, otherwise asks for it
     * with request code 1.
     */
    @Override
    public void clearMarks() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            startSchemeCheck();

        } else {
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    1
            );
        }
    }

    /**
     * The same flag drives the action bar up button and whether the drawer is enabled.
     */
    @Override
    public void setMarkerMode(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
            actionBar.setHomeButtonEnabled(enabled);
        }

        navigationDrawer.setDrawerEnabled(enabled);
    }

    /**
     * Removes all installed schemes, then asks billing for purchases, whose callbacks download
     * them again or restore the default scheme.
     */
    @Override
    public void showPlans() {
        // При очистке отображаемых схем, удаляем все схемы
        resetSchemes();
        // The billing manager exists only after onSchemesLoaded or startDownload; before that no
        // purchases are queried.
        if (schemeDownloader != null) {
            schemeDownloader.queryPurchases();
        }
    }

    /**
     * Only shows the given text as a long toast, which other methods reuse for status and error
     * messages.
     */
    @Override
    public void onPlanSelected(String schemeName) {
        Toast toast = Toast.makeText(this, schemeName, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public void removePlan(String schemeName) {
        // A scheme that is not installed only shows a toast and leaves the map untouched.
        if (installedSchemes.get(schemeName) == null) {
            onPlanSelected(getResources().getString(R.string.not_installed));
            return;
        }

        // The map is cleared and brought to front before the scheme's markers, KML layer and user
        // marks are drawn again in that order.
        mapFragment.clearMap();
        replaceFragmentWithBackStack(
                R.id.fragment_container,
                mapFragment,
                true
        );

        // Catalog markers are redrawn from schemeMap before the scheme's KML layer is loaded.
        mapFragment.updateDlcMarkers(schemeMap.values());

        loadKmlScheme();

        mapFragment.refreshUserMarks();

        // Matching is by title; the first matching scheme's coordinates are used unless loading is
        // paused, otherwise fixed default coordinates below are used.
        for (SchemeInfo schemeInfo : schemeMap.values()) {
            if (schemeInfo.getTitle().equals(schemeName) && !loadingPaused) {

                double lat = schemeInfo.getLatitude();
                double lng = schemeInfo.getLongitude();

                mapFragment.moveCameraTo(lat, lng, false);
                return;
            }
        }

        // Позиция камеры по умолчанию
        mapFragment.moveCameraTo(54.06988396504448,
                27.60308439793039,
                false);
    }

    /**
     * Allows later scheme installs to rescan folders and removePlan to move the camera again.
     */
    public void clearLoadingPaused() {
        loadingPaused = false;
    }

    /**
     * Null until locationConnection connects and again after it disconnects.
     */
    public LocationForegroundService getLocationService() {
        return locationService;
    }

    /**
     * May be called from a loader thread, so schemeMap is filled under the class lock and the map
     * update is posted to the UI thread.
     */
    @Override
    /* Добавить найденные схемы */
    public void onSchemesLoaded(List<SchemeInfo> schemes) {
        synchronized (MainActivity.class) {

            for (SchemeInfo schemeInfo : schemes) {
                // Entries are keyed by scheme id, so a repeated id replaces the earlier entry.
                schemeMap.put(schemeInfo.getSchemeId(), schemeInfo);
            }

            // Billing is created after the catalog arrives so buy dialogs and purchase queries can
            // resolve scheme ids.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapFragment.updateDlcMarkers(schemeMap.values());
                    initBillingManager();
                }
            });
        }
    }



    // Взаимодействие с сервером
    @Override
    public synchronized void onSchemeInstalled(String schemeName) {
        // Synchronized on this activity; the UI work is posted to the main thread, which also
        // serialises the counter update.
        final String schemeTitle = schemeName;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mapFragment != null) {
                    mapFragment.removeDlcMarker(schemeTitle);
                }

                // While loading is paused, installedSchemes is not refreshed, so the new scheme
                // stays unknown to removePlan until a later rescan.
                if (!loadingPaused) {
                    scanInstalledSchemes();
                }

                // When the count reaches expectedDownloads, e.g. the third install of three
                // purchases, the paused state is cleared.
                completedDownloads++;

                if (completedDownloads == expectedDownloads) {
                    clearLoadingPaused();
                }
            }
        });
    }

    /**
     * progress 100 means installed, -1 means failed, and any other value means still downloading;
     * the flags in schemeMap are set to match.
     */
    @Override
    public void onDownloadProgress(int progress, String title) {

        // title is the scheme id that DownloadInfo.getSchemeId gives, the key onSchemesLoaded fills
        // schemeMap by.
        schemeMap.get(title).setProgress(progress);

        // A completed download also counts every scheme already marked installed, so earlier
        // installs add to the total compared with expectedDownloads.
        if (progress == 100) {
            schemeMap.get(title).setInstalled(true);
            schemeMap.get(title).setDownloading(false);

            int dlcDlcAreInstalled = 0;

            for (SchemeInfo si : schemeMap.values()) {
                if (si.isInstalled()) {
                    dlcDlcAreInstalled++;
                }
            }

            // When the counts match, e.g. three purchases and three installed schemes, 100 is
            // stored so showSchemesUpdateDialog stops appearing.
            if (expectedDownloads == dlcDlcAreInstalled) {

                final SharedPreferences settings = getSharedPreferences("PREFERENCES_KEY",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("SCHEMES_UPDATE_APP_VERSION_PREFERENCE", 100);
                editor.apply();
            }

        } else if (progress == -1) {
            schemeMap.get(title).setInstalled(false);
            schemeMap.get(title).setDownloading(false);
        } else {
            schemeMap.get(title).setInstalled(false);
            schemeMap.get(title).setDownloading(true);
        }

        // Only a visible schemes screen receives the progress; otherwise the values wait in
        // schemeMap for switchFragmentByMode.
        if (currentFragment instanceof SchemesFragment) {
            ((SchemesFragment)currentFragment).updateSchemeProgress(progress, title);
        }
    }

    /**
     * Any notification from UpdateNotifier, whatever its argument, only restores the default
     * scheme if needed and rescans the scheme folders.
     */
    @Override
    public void update(Observable o, Object arg) {
        ensureDefaultScheme();
    }
}
