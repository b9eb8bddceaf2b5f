package com.ralnovan.vezuzerno.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.drawer.DrawerActivity;
import com.ralnovan.vezuzerno.drawer.Option;
import com.ralnovan.vezuzerno.drawer.ReferenceData;

import java.util.ArrayList;

/**
 * Activity for screen settings
 */
public class SettingsActivity extends DrawerActivity {
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Called both by the framework on a change and directly from bindSummary with the
            // stored value.
            final String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                final ListPreference listPreference = (ListPreference) preference;
                // A value missing from the entry values gives -1, and the summary is cleared
                // rather than indexing out of range.
                final int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    final Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        final String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the framework store the new value.
            return true;
        }
    };
    private GoogleApiClient client;

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryListener
     */
    private static void bindSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        setupToolbar();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home ||
                itemId == R.id.action_back) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        Action.newAction("http://schema.org/ViewAction", "Settings Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://app.example"));
    }

    @Override
    public void onStop() {
        super.onStop();

        Action.newAction("http://schema.org/ViewAction", "Settings Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://app.example/http/host/path"));
        client.disconnect();
    }


    /**
     * Fragment to display preferences related to notifications
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        /**
         * The display names and ids go into parallel arrays built over the same indices, so entry
         * i maps to value i. The first list entry is relabeled as the "any region" choice.
         */
        protected static void populateRegions(final ListPreference region) {
            final ArrayList<Option> list = ReferenceData.getRegions();
            list.get(0).name = "Любой регион";
            final CharSequence[] entries = new CharSequence[list.size()];
            final CharSequence[] ids = new CharSequence[list.size()];
            for (int i = 0; i < list.size(); i++) {
                final Option item = list.get(i);
                entries[i] = item.getName();
                ids[i] = item.getId().toString();
            }

            region.setEntries(entries);
            // "0", the "any region" entry, is selected when none has been saved yet.
            region.setDefaultValue("0");
            region.setEntryValues(ids);
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);

            // Bind the ringtone preference summary to its value; it is
            // updated whenever the value changes.
            bindSummary(findPreference("notifications_new_message_ringtone"));
            final ListPreference region = (ListPreference) findPreference("goodsRegion");
            populateRegions(region);
            // The list is rebuilt on each click before the dialog opens. Returning false lets the
            // default click handling open the dialog.
            region.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    populateRegions(region);
                    return false;
                }
            });

            // The cars preference gets the same region list and refresh rule as the goods one.
            final ListPreference carsRegion = (ListPreference) findPreference("carsRegion");
            populateRegions(carsRegion);
            carsRegion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    populateRegions(carsRegion);
                    return false;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            final int id = item.getItemId();
            if (id == android.R.id.home) {
                // Home starts SettingsActivity again instead of popping the fragment.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
