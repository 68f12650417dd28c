/*
 * Screen where the user picks a homepage route, chooses which routes to subscribe to and sets
 * quiet hours. Each change is written to the app-wide StorageManager, and then the full preference
 * set is sent to the server through TTSApp. onResume starts an asynchronous route load and at once
 * renders from the routes already cached; the completion handler renders again when the load ends.
 * refreshView rebuilds every control from storage while _isRefreshingView is set, so listeners
 * that fire on programmatic updates don't write back. The subscription checkboxes form a list
 * parallel to _cachedRoutes, and onRouteSubscribeToggled depends on both lists having the same
 * order and length.
 */
package no.fenlazo.tts.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import no.fenlazo.tts.android.api.APIServiceClient;
import no.fenlazo.tts.android.data.model.Route;
import no.fenlazo.tts.android.data.storage.StorageManager;

public class SettingsActivity extends AppCompatActivity
{
    /**
     * Shared instance taken from TTSApp in onCreate, so this screen, its time picker fragment and
     * TTSApp all read and write the same stored preferences.
     */
    protected StorageManager _storageManager;
    protected Spinner        _homepageSpinner;
    protected LinearLayout   _routeListContainer;
    protected CheckBox       _quietHoursEnabledCheckBox;
    protected TextView       _quietHoursStartTextView;
    protected TextView       _quietHoursEndTextView;

    /**
     * Label of the extra first spinner entry, whose route id is empty; also the fallback text in
     * getHomepageRouteTextValue.
     */
    protected static final String HOMEPAGE_DEFAULT_NAME = "Forsiden";

    /**
     * Snapshot of storage's cached routes, taken in refreshView; route i pairs with checkbox i in
     * _routesSubscribeCheckBoxes.
     */
    protected List<Route>    _cachedRoutes;
    /**
     * Set by loadRoutes and cleared by the completion handler; with an empty cache it decides
     * between the loading text and the red unavailable text.
     */
    protected boolean        _isLoadingRoutes       = false;
    /**
     * True only while refreshView runs; the quiet-hours listener checks it to ignore the
     * setChecked call made while rebuilding.
     */
    protected boolean        _isRefreshingView      = false;
    /**
     * Replaced on every refreshView, with one checkbox per cached route in cache order.
     */
    protected List<CheckBox> _routesSubscribeCheckBoxes;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        setTitle("Innstillinger");

        _storageManager = ((TTSApp) getApplication()).getStorageManager();

        _homepageSpinner           = findViewById(R.id.settings_homepage_spinner);
        _routeListContainer        = findViewById(R.id.settings_route_list);
        _quietHoursEnabledCheckBox = findViewById(R.id.settings_quiet_hours_enabled_checkbox);
        _quietHoursStartTextView   = findViewById(R.id.settings_quiet_hours_start_textview);
        _quietHoursEndTextView     = findViewById(R.id.settings_quiet_hours_end_textview);

        _quietHoursEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // refreshView sets this checkbox from storage; without this guard every screen
                // refresh would store the same value again and resubmit prefs to the API.
                if (!_isRefreshingView)
                {
                    _storageManager.setPrefQuietHoursEnabled(isChecked);

                    submitPrefsToAPI();
                }
            }
        });

        _quietHoursStartTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // true opens the picker in start-time mode; the fragment reads the stored time
                // itself and writes the result back through this activity.
                TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance(true);
                FragmentManager manager = getSupportFragmentManager();
                fragment.show(manager, "timePickerQuietHoursStart");
            }
        });

        _quietHoursEndTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance(false);
                FragmentManager manager = getSupportFragmentManager();
                fragment.show(manager, "timePickerQuietHoursEnd");
            }
        });

        findViewById(R.id.settings_sms_row).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openSMSComposer();
            }
        });
    }

    protected void openSMSComposer()
    {
        // ACTION_VIEW with an sms: URI hands off to the messaging app, with the body prefilled
        // through the sms_body extra; nothing is sent from this code.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:2440"));
        intent.putExtra("sms_body", "TTS STOPP");
        startActivity(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ((TTSApp) getApplication()).updateActiveActivity(this, true);

        // loadRoutes only starts the request and sets _isLoadingRoutes, so the refreshView that
        // follows shows the cached routes, or the loading text if the cache is empty.
        loadRoutes();

        refreshView();
    }

    @Override
    protected void onPause()
    {
        // TTSApp clears its active activity only if it still points here, so push alerts are not
        // shown on a paused screen.
        super.onPause();

        ((TTSApp) getApplication()).updateActiveActivity(this, false);
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * Converts dp to pixels with the display density, truncating to int; for example, 44 dp at
     * density 2.0 gives 88 px.
     */
    protected int dpToPixels(float dp)
    {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    protected void refreshQuietHoursStartAndEndTextView()
    {
        // Stored strings are shown as they are; values written by the picker are always
        // zero-padded "HH:mm".
        _quietHoursStartTextView.setText(_storageManager.getPrefQuietHoursStart());
        _quietHoursEndTextView.setText(_storageManager.getPrefQuietHoursEnd());
    }

    protected void refreshHomepageSpinner()
    {
        // Treats a null cache as empty; the extra one below makes room for the default entry.
        int cachedRoutesCount = (_cachedRoutes != null ? _cachedRoutes.size() : 0);

        // Insert default homepage route at position 0.
        cachedRoutesCount += 1;

        // Make copy of cached routes list so we can insert default homepage route at position 0 without side effects.
        final List<Route> routeListForSpinner = new ArrayList<>(cachedRoutesCount);
        // Position 0 is the default entry with an empty id; selecting it stores an empty homepage
        // id, which getHomepageRouteTextValue maps back to the default name.
        routeListForSpinner.add(new Route("", HOMEPAGE_DEFAULT_NAME, ""));

        if (_cachedRoutes != null)
        {
            routeListForSpinner.addAll(_cachedRoutes);
        }

        // Get routeId for homepage route from storage.
        String homepageRouteId = _storageManager.getPrefHomepageRouteId();

        // Select the route with the correct route id.
        int spinnerViewSelectedPosition = 0;

        // Names are added in the same order as routeListForSpinner, so adapter position i always
        // maps to route i.
        final List<String> spinnerRouteDescriptions = new ArrayList<>(cachedRoutesCount);

        // Selection stays at 0 unless a route's id equals the stored id, and the last match wins.
        // For example, if the stored id matches cached route index 2, the spinner selects position
        // 3. An empty stored id matches the default entry.
        for (int i = 0; i < cachedRoutesCount; i++)
        {
            Route route = routeListForSpinner.get(i);

            spinnerRouteDescriptions.add(route.getRouteName());

            if (route.getRouteId().equals(homepageRouteId))
            {
                spinnerViewSelectedPosition = i;
            }
        }

        // Create adapter to instruct the UI control how to do its work
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.item_route_spinner, spinnerRouteDescriptions);

        // Clear any old assigned adapter, event listener and selected item
        _homepageSpinner.setOnItemSelectedListener(null);
        // The listener was removed first, so setting the adapter and selection here doesn't store
        // anything through the old listener.
        _homepageSpinner.setAdapter(dataAdapter);
        _homepageSpinner.setSelection(spinnerViewSelectedPosition);

        //attach a state change listener to listen for when the user changes state
        _homepageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id)
            {
                // Indexes the final copy captured by this listener, so position i still maps to
                // the route shown even after a later refresh replaces _cachedRoutes.
                Route selectedRoute = routeListForSpinner.get(i);

                _storageManager.setPrefHomepageRouteId(selectedRoute.getRouteId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    protected void refreshView()
    {
        // Set before any setChecked below and cleared in finally, so the flag can't stay stuck if
        // rendering throws.
        _isRefreshingView = true;

        try
        {
            // Grab a local reference to the local routes we have cached.
            _cachedRoutes = _storageManager.getCachedRoutes();

            // Replaced at the same moment as _cachedRoutes above; onRouteSubscribeToggled indexes
            // both lists together.
            _routesSubscribeCheckBoxes = new ArrayList<>();

            refreshHomepageSpinner();

            // This setChecked fires the quiet-hours listener, which the flag above suppresses.
            _quietHoursEnabledCheckBox.setChecked(_storageManager.getPrefQuietHoursEnabled());

            refreshQuietHoursStartAndEndTextView();

            // Remove any previously added routes from route list.
            _routeListContainer.removeAllViews();

            // With an empty cache, an in-flight load shows the loading text. Otherwise, such as
            // after a failed or empty load, a red unavailable message is shown. Both rows are 44
            // dp tall.
            if (_cachedRoutes.size() < 1)
            {
                // We don't have any routes cached, show loading view or error view.

                if (_isLoadingRoutes)
                {
                    TextView loadingTextView = new TextView(this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(44));
                    loadingTextView.setText("Laster ruteinformasjon...");

                    _routeListContainer.addView(loadingTextView, layoutParams);
                }
                else
                {
                    // No routes loaded, cache empty, not loading.
                    TextView unavailableTextView = new TextView(this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(44));
                    unavailableTextView.setText("Ruteinformasjon ikke tilgjengelig");
                    unavailableTextView.setTextColor(Color.RED);

                    _routeListContainer.addView(unavailableTextView, layoutParams);
                }
            }
            else
            {
                // Route cache has the latest routes, loop over them and render the list.

                List<String> subscribedRouteIds = _storageManager.getPrefSubscribedRouteIds();

                // Each row is inflated with attachToRoot false and added at the end of this loop.
                for (Route route : _cachedRoutes)
                {
                    final View routeItemView = getLayoutInflater().inflate(R.layout.item_route_settings, _routeListContainer, false);

                    // Set the route name.
                    TextView routeNameTextView = routeItemView.findViewById(R.id.route_name);
                    routeNameTextView.setText(route.getRouteName());

                    CheckBox routeSubscribeCheckBox = routeItemView.findViewById(R.id.route_checkbox);

                    // If the route is subscribed, make the checkbox checked.
                    if (subscribedRouteIds.contains(route.getRouteId()))
                    {
                        // Checked before the listener below is attached, so restoring a stored
                        // subscription isn't treated as a user toggle.
                        routeSubscribeCheckBox.setChecked(true);
                    }

                    routeSubscribeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            onRouteSubscribeToggled();
                        }
                    });

                    // Added in the same order as _cachedRoutes is iterated, which keeps the index
                    // pairing that onRouteSubscribeToggled relies on.
                    _routesSubscribeCheckBoxes.add(routeSubscribeCheckBox);

                    _routeListContainer.addView(routeItemView);
                }
            }
        }
        finally
        {
            _isRefreshingView = false;
        }
    }

    /**
     * Returns the homepage route's name, or the default name when the stored id is null or empty
     * or the route is not in the cache; for example, a stored id of "" yields "Forsiden".
     */
    protected String getHomepageRouteTextValue()
    {
        String result = SettingsActivity.HOMEPAGE_DEFAULT_NAME;

        String homepageRouteId = _storageManager.getPrefHomepageRouteId();

        if (homepageRouteId != null && homepageRouteId.length() > 0)
        {
            Route homepageRoute = _storageManager.getCachedRouteById(homepageRouteId);

            if (homepageRoute != null)
            {
                result = homepageRoute.getRouteName();
            }
        }

        return result;
    }

    /**
     * Parses "H:m" text into {hour, minute}, and any parts after the second are ignored:
     * "07:30:15" gives {7, 30}. Input with no colon gives {0, 0}. A parse error keeps whatever was
     * parsed before it, so "08:xx" gives {8, 0}.
     */
    protected static int[] timeToHourAndMinute(String time)
    {
        int[] hourAndMinute = new int[2];

        String[] timeComponents = time.split(":");

        if (timeComponents.length >= 2)
        {
            try
            {
                hourAndMinute[0] = Integer.parseInt(timeComponents[0], 10);
                hourAndMinute[1] = Integer.parseInt(timeComponents[1], 10);
            }
            catch (NumberFormatException ex)
            {
            }
        }

        return hourAndMinute;
    }

    /**
     * Zero-pads each value to at least two digits, so (7, 5) gives "07:05" and (13, 45) gives
     * "13:45"; the result parses back through timeToHourAndMinute.
     */
    protected static String hourAndMinuteToTimeString(int hour, int minute)
    {
        StringBuilder timeStringBuilder = new StringBuilder();

        if (hour < 10)
        {
            timeStringBuilder.append('0');
        }

        timeStringBuilder.append(hour);

        timeStringBuilder.append(':');

        if (minute < 10)
        {
            timeStringBuilder.append('0');
        }

        timeStringBuilder.append(minute);

        return timeStringBuilder.toString();
    }

    /**
     * Static and set up only through its arguments bundle, the form in which the fragment
     * framework can recreate it; the mode flag picks start or end time.
     */
    public static class TimePickerDialogFragment extends DialogFragment
    {
        public static final String TIME_PICKER_DIALOG_PARAMETER_QUIET_MODE_PICKER_MODE_IS_START_TIME = "quiet_mode_picker_mode_is_start_time";

        public static TimePickerDialogFragment newInstance(boolean startTime)
        {
            TimePickerDialogFragment fragment = new TimePickerDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean(TIME_PICKER_DIALOG_PARAMETER_QUIET_MODE_PICKER_MODE_IS_START_TIME, startTime);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Bundle args = getArguments();

            // A missing key reads as false, which means end-time mode.
            final boolean pickerModeIsStartTime = args.getBoolean(TIME_PICKER_DIALOG_PARAMETER_QUIET_MODE_PICKER_MODE_IS_START_TIME);

            // Assumes the host is SettingsActivity, and uses its protected storage manager and
            // methods directly.
            final SettingsActivity settingsActivity = (SettingsActivity) getActivity();

            String quietHoursTimeString = (pickerModeIsStartTime ? settingsActivity._storageManager.getPrefQuietHoursStart() : settingsActivity._storageManager.getPrefQuietHoursEnd());

            // A stored time that can't be parsed opens the picker at 00:00.
            int[] hourAndMinute = timeToHourAndMinute(quietHoursTimeString);

            // The final true argument shows the picker in 24-hour format, matching the "HH:mm"
            // strings stored.
            TimePickerDialog dialog = new TimePickerDialog(settingsActivity, new TimePickerDialog.OnTimeSetListener()
            {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                {
                    String time = hourAndMinuteToTimeString(hourOfDay, minute);

                    if (pickerModeIsStartTime)
                    {
                        settingsActivity._storageManager.setPrefQuietHoursStart(time);
                    }
                    else
                    {
                        settingsActivity._storageManager.setPrefQuietHoursEnd(time);
                    }

                    // Refreshes the labels first so they show the new time, then sends all prefs
                    // to the server.
                    settingsActivity.refreshQuietHoursStartAndEndTextView();

                    settingsActivity.submitPrefsToAPI();
                }
            }, hourAndMinute[0], hourAndMinute[1], true);

            return dialog;
        }
    }

    /**
     * On the first toggle ever, shows a one-time dialog offering the SMS composer. The flag is
     * stored before showing, so dismissing the dialog still suppresses it later. Then rebuilds the
     * full list of subscribed ids from every checkbox, not just the one that changed.
     */
    protected void onRouteSubscribeToggled()
    {
        if (!_storageManager.getFirstSubscriptionPromptComplete())
        {
            _storageManager.setFirstSubscriptionPromptComplete(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Avmelding SMS-varsler");

            builder.setMessage("Har du tidligere meldt deg på SMS-varsler, kan du melde deg av nå. Du vil fortsatt motta push-varsler gjennom appen.");

            builder.setPositiveButton("Meld av", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    openSMSComposer();
                }
            });

            builder.setNegativeButton("Ikke nå", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            builder.show();
        }

        ArrayList<String> subscribedRouteIds = new ArrayList<>();

        // Loop through the routes and add the subscribed routes.
        int cachedRouteCount = _cachedRoutes.size();

        // Route i pairs with checkbox i because refreshView builds both lists in the same loop.
        for (int i = 0; i < cachedRouteCount; i++)
        {
            Route route = _cachedRoutes.get(i);

            if (_routesSubscribeCheckBoxes.get(i).isChecked())
            {
                subscribedRouteIds.add(route.getRouteId());
            }
        }

        // Replaces the whole stored subscription list rather than adding or removing a single id.
        _storageManager.setPrefSubscribedRouteIds(subscribedRouteIds);

        submitPrefsToAPI();
    }

    /**
     * TTSApp sends the prefs only if a push token is stored; otherwise it shows an alert on the
     * active activity.
     */
    protected void submitPrefsToAPI()
    {
        TTSApp application = (TTSApp) this.getApplication();

        application.tryUpdateAPIWithCurrentPrefs();
    }

    protected void loadRoutes()
    {
        _isLoadingRoutes = true;

        // Grab a reference to app.
        TTSApp application = (TTSApp) getApplication();

        // Grab a local reference to the _apiServiceClient.
        APIServiceClient apiServiceClient = application.getAPIServiceClient();

        // Grab a local reference to _storageManager.
        StorageManager storageManager = application.getStorageManager();

        // Only a weak reference reaches the pending request, so an unfinished load doesn't keep
        // this activity alive.
        WeakReference<SettingsActivity> weakSelf = new WeakReference<>(this);

        // Load the routes and provide a static completion handler with a strong reference to a weak self reference.
        storageManager.loadRoutesFromAPI(apiServiceClient, new LoadRoutesCompletionHandler(weakSelf));
    }

    /**
     * Static so it holds no implicit reference to the activity; the weak reference is its only
     * link back.
     */
    protected static class LoadRoutesCompletionHandler implements StorageManager.LoadRoutesFromAPICompletionHandler
    {
        protected final WeakReference<SettingsActivity> weakSelf;

        protected LoadRoutesCompletionHandler(WeakReference<SettingsActivity> weakSelf)
        {
            this.weakSelf = weakSelf;
        }

        @Override
        public void onLoadRoutesFromAPIComplete(List<Route> result, Exception loadException)
        {
            // Null once the activity has been garbage collected; the result is then dropped.
            final SettingsActivity strongSelf = weakSelf.get();

            // If the activity got destroyed, the strong reference will be null.
            if (strongSelf == null)
            {
                return;
            }

            // Is the activity still active?
            boolean isFinishingOrDestroyed = strongSelf.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && strongSelf.isDestroyed());

            // isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
            // When the activity is still active, the loading flag is cleared before refreshView,
            // so an empty result shows the unavailable text rather than the loading text.
            if (isFinishingOrDestroyed)
            {
                // Activity is not active anymore.
                return;
            }

            // Not loading anymore.
            strongSelf._isLoadingRoutes = false;

            // Refresh view.
            strongSelf.refreshView();

            // Was there an error loading the routes?
            if (loadException != null)
            {
                // Show the error to the user.

                AlertDialog.Builder builder = new AlertDialog.Builder(strongSelf);

                builder.setTitle("Kunne ikke laste ruter");

                builder.setMessage(loadException.getLocalizedMessage());

                // Retry calls loadRoutes again but not refreshView, so the list keeps its current
                // content until the next completion.
                builder.setPositiveButton("Prøv på nytt", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Try re-fetch routes.
                        strongSelf.loadRoutes();
                    }
                });

                builder.setNegativeButton("Avbryt", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                builder.show();
            }
        }
    }
}
