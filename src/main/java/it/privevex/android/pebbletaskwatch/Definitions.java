/*
 * Gathers the constants and static helpers the companion app shares: identifiers for the watch
 * app, lookup tables for watch faces and third-party watch apps, message keys and value codes for
 * talking to the watch, and button event codes. The application name, version and version number
 * are read once from the package manager and kept in static fields, so later calls return the
 * first result. Task launching checks the TaskerIntent status before broadcasting, and every
 * refusal is reported through the shared toast helper. Help is shown in a WebView dialog whose
 * buttons reopen the index page or hand the current page name to an external viewer.
 */
package it.privevex.android.pebbletaskwatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Definitions {

    //UUIDs of PebbleTaskWatch application
    public static final UUID PEBBLE_APP_UUID = UUID.fromString("fab10927-18ed-403f-80e3-2c2e33896bfe");
    public static final UUID PEBBLE_WATCHFACE_UUID = UUID.fromString("fab1083a-2c76-43aa-9813-922928e6a23e");

    //////////////// PEBBLE SCREEN SIZES
    public static int PEBBLE_SCREEN_WIDTH = 144;
    public static int PEBBLE_SCREEN_HEIGHT = 168;

    /////////////////// APPLICATION PARAMETERS
    //Application name, version and versionnumber
    protected static String applicationName = null;
    /**
     * Cached version name; null means not read yet, so a failed lookup stores "(unknown)" and is
     * never retried.
     */
    protected static String applicationVersion = null;
    /**
     * Cached version code; 0 marks "not read yet", so a failed lookup or a real code of 0 makes
     * every call query the package manager again.
     */
    protected static int applicationVersionNumber = 0;
    /**
     * Lazily resolves the label of this package and caches it in applicationName; later calls
     * ignore the context and return the cached text.
     */
    public static String getApplicationName(Context context) {
        if (applicationName == null) {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            try {
                // A NameNotFoundException leaves ai null, which the next step turns into the
                // "(unknown)" label rather than an exception.
                ai = pm.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // The fallback is stored in the cache too, so one failed lookup fixes the name as
            // "(unknown)" for the life of the process.
            applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        }
        return applicationName;
    }

    /**
     * Same caching scheme as getApplicationName, but reads versionName from the PackageInfo of
     * this package.
     */
    public static String getApplicationVersion(Context context) {
        if (applicationVersion == null) {
            final PackageManager pm = context.getPackageManager();
            PackageInfo pi = null;
            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // If the lookup fails, "(unknown)" is cached in place of the version name.
            applicationVersion = pi != null ? pi.versionName : "(unknown)";
        }
        return applicationVersion;
    }

    /**
     * Reads versionCode the same way, but because 0 is both the sentinel and the failure value,
     * only a non-zero code stays cached.
     */
    public static int getApplicationVersionNumber(Context context) {
        if (applicationVersionNumber == 0) {
            final PackageManager pm = context.getPackageManager();
            PackageInfo pi = null;
            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // On failure the field stays 0, which keeps the method querying the package manager on
            // each call.
            applicationVersionNumber = pi != null ? pi.versionCode : 0;
        }
        return applicationVersionNumber;
    }

    ////////////////////// WATCHFACE INFO
    public static class WatchFaces {
        /**
         * Equals the faceID of the entry with ID 33 in both face arrays.
         */
        public static final int TASKER_WATCHFACE_ID = 33;

        /**
         * Pairs a numeric face ID, the value looked up by getWatchFace, with the text shown for
         * it.
         */
        public static class WatchFace {

            public int faceID;
            public String description;

            public WatchFace(int faceID, String description) {
                this.faceID = faceID;
                this.description = description;
            }

            /**
             * Returns only the description, so string conversion shows the readable name and never
             * the ID.
             */
            @Override
            public String toString() {
                return description;
            }

        }

        /**
         * Lookups go by faceID rather than array index, so entries can be reordered without
         * changing getWatchFace results; IDs must stay unique within each array or only the first
         * match is ever found.
         */
        public static final WatchFace watchFacesClassic[] = {
                new WatchFace(1, "Empty White"),
                new WatchFace(2, "Empty Black"),
                new WatchFace(33, "Tasker"),
                new WatchFace(3, "Classic Analog"),
                new WatchFace(53, "Classic Analog - No Date"),
                new WatchFace(103, "Classic Analog - Pebble"),
                new WatchFace(153, "Classic Analog - Pebble No Date"),
                new WatchFace(4, "Simplicity"),
                new WatchFace(5, "Text Watch"),
                new WatchFace(7, "Fuzzy Time"),
                new WatchFace(10, "Pebble Mini"),
                new WatchFace(110, "Pebble Mini - Bottom"),
                new WatchFace(12, "Plain Analog"),
                new WatchFace(11, "Plain Analog - Ticks"),
                new WatchFace(112, "Plain Analog - Peble"),
                new WatchFace(111, "Plain Analog - Peble Ticks"),
        };
        //Same as the classic list, without "Fuzzy Time"
        public static final WatchFace watchFacesNew[] = {
                new WatchFace(1, "Empty White"),
                new WatchFace(2, "Empty Black"),
                new WatchFace(33, "Tasker"),
                new WatchFace(3, "Classic Analog"),
                new WatchFace(53, "Classic Analog - No Date"),
                new WatchFace(103, "Classic Analog - Pebble"),
                new WatchFace(153, "Classic Analog - Pebble No Date"),
                new WatchFace(4, "Simplicity"),
                new WatchFace(5, "Text Watch"),
                new WatchFace(10, "Pebble Mini"),
                new WatchFace(110, "Pebble Mini - Bottom"),
                new WatchFace(12, "Plain Analog"),
                new WatchFace(11, "Plain Analog - Ticks"),
                new WatchFace(112, "Plain Analog - Peble"),
                new WatchFace(111, "Plain Analog - Peble Ticks"),
        };

        /**
         * Linear search of one of the two tables, chosen by newVersion; the first entry whose
         * faceID matches is returned. For example, faceID 7 is found only when newVersion is
         * false, because watchFacesNew has no entry with that ID.
         */
        public static WatchFace getWatchFace(int faceID, boolean newVersion) {
            if (newVersion) {
                for (int i = 0; i < watchFacesNew.length; i++) {
                    if (watchFacesNew[i].faceID == faceID) {
                        return watchFacesNew[i];
                    }
                }
            } else {
                for (int i = 0; i < watchFacesClassic.length; i++) {
                    if (watchFacesClassic[i].faceID == faceID) {
                        return watchFacesClassic[i];
                    }
                }
            }
            // Reached when no entry matches, so callers must handle a null face.
            return null;
        }


    }
    ////////////////////// ICONS INFO
    public static class Icons {
        public static final int CLASSIC_ICONS_NUM = 0;
        public static final int NEW_ICONS_NUM = 5;
        public static final int ICONS_DATA_SIZE = 4; //each icon has 4 bytes of data

        /**
         * Counts the entries in the "icons" asset folder; if listing throws, the count falls back
         * to 0 instead of failing.
         */
        public static int getIconsNumber(Context context) {
            final AssetManager assets = context.getAssets();
            String[] files;
            try {
                files = assets.list("icons");
            } catch (IOException e) {
                // An empty array keeps the return below working, so the result is 0.
                files = new String[]{};
                e.printStackTrace();
            }
            return files.length;
        }

        /**
         * Loads the large bitmap for an icon ID from the assets.
         */
        public static android.graphics.Bitmap getIconFromAsset(Context context, int iconID) {
            final AssetManager assetManager = context.getAssets();
            String name;
            // ID 0 maps to a file at the asset root; any other ID is zero-padded to three digits
            // and odd IDs are rounded up to the next even one, so 5 and 6 both load
            // "icons/icon-006-Big.png" and 12 loads "icons/icon-012-Big.png".
            if (iconID == 0) {
                name = "icon-unchanged.png";
            } else {
                //Be sure to get only even icon numbers (take odd numbers +1)
                name = String.format("icons/icon-%03d-Big.png", (iconID % 2 == 1) ? iconID + 1 : iconID);
            }

            InputStream istr = null;
            try {
                // If the file is missing the IOException is only printed and istr stays null.
                istr = assetManager.open(name);
            } catch (IOException e) {
                e.printStackTrace();
            }
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(istr);
            try {
                // The stream is closed only if it was opened; close errors are printed and the
                // bitmap is still returned.
                if (istr != null)
                    istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
    }

    ////////////////////////TEXTITEM INFO
    public static class TextItems {
        public static final int CLASSIC_DYNAMIC_TEXT_ITEMS_NUM = 0;
        public static final int CLASSIC_STATIC_TEXT_ITEMS_NUM = 12;
        public static final int NEW_DYNAMIC_TEXT_ITEMS_NUM = 7;
        public static final int NEW_STATIC_TEXT_ITEMS_NUM = 2;
        /**
         * Character limits for static text, dynamic text and expanded dynamic text of a text item.
         */
        public static final int TEXT_ITEM_STATIC_TEXT_SIZE = 100;
        public static final int TEXT_ITEM_DYNAMIC_TEXT_SIZE = 25;
        public static final int TEXT_ITEM_DYNAMIC_EXPANDED_TEXT_SIZE = 25;
        public static final int TEXT_ITEM_GEN_DATA_SIZE = 6; //each text item has 6 bytes of data

        /**
         * Total text items for a version: 7 + 2 = 9 for the new layout and 0 + 12 = 12 for the
         * classic one.
         */
        public static int getTextItemsNumber(boolean newVersion) {
            return newVersion
                    ? NEW_DYNAMIC_TEXT_ITEMS_NUM + NEW_STATIC_TEXT_ITEMS_NUM
                    : CLASSIC_DYNAMIC_TEXT_ITEMS_NUM + CLASSIC_STATIC_TEXT_ITEMS_NUM;
        }
    }


    ////////////////////////TASKERACTION INFO
    public static class Tasks {

        /**
         * Runs a named task by broadcasting a TaskerIntent, but only after the receiving side
         * reports OK.
         */
        public static void PerformTask(Context context, String TaskName) {

            // A null name or the localized "no action" entry means nothing was chosen, so the
            // method returns before any status check.
            if ((TaskName == null) || TaskName.equals(context.getString(R.string.TaskNoAction))) {
                Log.d("DBG", "\tNo task sekected");
                return;
            }

            // Each failing status shows a toast prefixed with the application name and stops; the
            // intent is sent only for OK.
            TaskerIntent.Status s = TaskerIntent.testStatus(context);
            switch (s) {
                case NotInstalled:
                    Definitions.ShowToast(context, context.getString(R.string.TaskerNotInstalled), true);
                    return;
                case NoPermission:
                    Definitions.ShowToast(context, context.getString(R.string.TaskerNoPermission), true);
                    return;
                case NotEnabled:
                    Definitions.ShowToast(context, context.getString(R.string.TaskerNotEnabled), true);
                    return;
                case AccessBlocked:
                    Definitions.ShowToast(context, context.getString(R.string.TaskerAccessBlocked), true);
                    return;
                case OK:
                    break;
                // Any status not listed above also ends the call, without a toast.
                default:
                    return;
            }
            // The task name given is passed unchanged into the intent.
            context.sendBroadcast(new TaskerIntent(TaskName));
            Log.d("DBG", "\tLaunching task \"" + TaskName + "\"");
        }
    }

    ////////////////////PEBBLE COMMUNICATION INFO
    public static class Communication {
        //Pebble dictionary keys (base)
        public static final int KEY_BUTTON = -1;
        /**
         * Keys for the messages exchanged with the watch app; both sides must use the same
         * numbers.
         */
        public static final int KEY_FACE_ID = 10;
        public static final int KEY_BACK_BEHAVIOUR = 2;
        public static final int KEY_TASK_NAMES = 33;
        public static final int KEY_VIBRATION = 5;
        public static final int KEY_SHOW_TOAST = 7;

        //Offsets of General, Icons and TextItems instances
        public static final int KEY_GENERAL_INSTANCE_ID = 100;
        public static final int KEY_ICONS_INSTANCE_ID = KEY_GENERAL_INSTANCE_ID + 50; // 150
        /**
         * Text item and delta instance IDs sit apart from the general (100) and icon (150) ranges.
         */
        public static final int KEY_TEXT_ITEMS_INSTANCE_ID = 999;
        public static final int KEY_TEXT_ITEMS_DELTA_INSTANCE_ID = 777;

        //Text item sub-keys
        public static final int KEY_TEXT_ITEMS_BASE = 1000;

        //Instance ID Deltas
        public final static int KEY_DELTA_TEXT_ITEM_GENERIC = 1;
        public final static int KEY_DELTA_TEXT_ITEM_TEXT = 100;
        public final static int KEY_DELTA_TEXT_ITEM_ACTIVE = 50;
        public final static int KEY_DELTA_TEXT_ITEM_FULL = 1000;

        //Icon sub-keys
        public static final int KEY_ICONS = KEY_ICONS_INSTANCE_ID + 5; // 155

        //KEY Used to force the vibration on Pebble
        public static final int KEY_VIBRATE_NOW = 500;

        //No vibration
        public static final int NO_VIBRATION = 1;

        //This key is used to signal to the Pebble that there has been a first ping between AndroidApp and PebbleApp
        public static final int KEY_APP_VERSION = 333;

        //Value modifier when a new version of the app is installed
        public static final int APP_VERSION_DELTA_FIRST_PING = 1000;
        /**
         * Both version modifiers are 1000, so the value alone does not tell a first ping from a
         * new install.
         */
        public static final int APP_VERSION_DELTA_NEW = 1000;

        //TextItems first char
        public static final char TEXT_ITEM_ACTIVE_UPDATE_TEXT = '1';
        public static final char TEXT_ITEM_ACTIVE_NOT_UPDATE_TEXT = '2';
        public static final char TEXT_ITEM_NOT_ACTIVE_UPDATE_TEXT = '3';
        public static final char TEXT_ITEM_NOT_ACTIVE_NOT_UPDATE_TEXT = '4';

        /**
         * Offset used with the text item state characters '1' to '4' defined above.
         */
        public static final int TEXT_ITEM_ACTIVE_DELTA_DYNAMIC = 5;

        //Maximum length for a toast to display
        public static final int MAX_TOAST_LENGTH = 15;

        //Vibrations
        public static final int VIBRATE_SHORT = 2;
        public static final int VIBRATE_LONG = 3;
        public static final int VIBRATE_DOUBLE = 4;

        // StaticTextItems Alignment
        public static final int ALIGNMENT_LEFT = 1;
        public static final int ALIGNMENT_CENTER = 2;
        public static final int ALIGNMENT_RIGHT = 3;

        //Colors
        public static final int COLOR_CLEAR = 1;
        public static final int COLOR_WHITE = 2;
        public static final int COLOR_BLACK = 3;

        //Color schemes indexes
        public static final int COLOR_SCHEME_BLACK_ON_WHITE = 1;
        public static final int COLOR_SCHEME_BLACK_ON_TRANSPARENT = 3;
        public static final int COLOR_SCHEME_WHITE_ON_BLACK = 2;
        public static final int COLOR_SCHEME_WHITE_ON_TRANSPARENT = 4;

        //StaticTextItems OverFlow Modes
        public static final int OVERFLOW_MODE_WORDWRAP = 1;
        public static final int OVERFLOW_MODE_TRAILINGELLIPSIS = 2;
        public static final int OVERFLOW_MODE_FILL = 3;

        //StaticTextItems Text Size
        public static final int FONT_GOTHIC_14 = 1;
        public static final int FONT_GOTHIC_14_BOLD = 2;
        public static final int FONT_GOTHIC_18 = 3;
        public static final int FONT_GOTHIC_18_BOLD = 4;
        public static final int FONT_GOTHIC_24 = 5;
        public static final int FONT_GOTHIC_24_BOLD = 6;
        public static final int FONT_GOTHIC_28 = 7;
        public static final int FONT_GOTHIC_28_BOLD = 8;

        public static final int FONT_BITHAM_30_BLACK = 9;
        public static final int FONT_BITHAM_42_BOLD = 10;
        public static final int FONT_BITHAM_42_LIGHT = 11;
        public static final int FONT_BITHAM_42_MEDIUM_NUMBERS = 12;
        public static final int FONT_BITHAM_34_MEDIUM_NUMBERS = 13;
        public static final int FONT_BITHAM_34_LIGHT_SUBSET = 14;
        public static final int FONT_BITHAM_18_LIGHT_SUBSET = 15;

        public static final int FONT_KEY_ROBOTO_CONDENSED_21 = 16;
        public static final int FONT_KEY_ROBOTO_BOLD_SUBSET_49 = 17;

        public static final int FONT_DROID_SERIF_28_BOLD = 18;

        //Task names length in Pebble Kit
        public static final int TASK_NAMES_LENGTH = 12;
        //Character with which tasker names are going to be cutted in TaskerTasksListActivity and in Pebble
        public static final char TASKS_NAMES_CUT_CHAR = '~';

        /**
         * Sends a system notification to the watch through a broadcast with the notification
         * action, using the app name as sender.
         */
        public static void sendAlertToPebble(Context context, String title, String body) {
            Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

            // The title and body go into a single JSON object, and the payload is a JSON array
            // holding just that object, serialized to a string.
            final Map<String, String> data = new HashMap<String, String>();
            data.put("title", title);
            data.put("body", body);
            final JSONObject jsonData = new JSONObject(data);
            final String notificationData = new JSONArray().put(jsonData).toString();

            i.putExtra("messageType", "PEBBLE_ALERT");
            // Uses the cached application name, so the sender shown is "(unknown)" if the label
            // lookup failed.
            i.putExtra("sender", getApplicationName(context));
            i.putExtra("notificationData", notificationData);

            // Fire-and-forget: nothing checks whether a receiver handled the broadcast.
            context.sendBroadcast(i);
        }
    }

    ///////////////////////GENERAL NOTIFICATION INFO
    public static class Notifications {
        /**
         * 3 * 24 * 60 * 60 * 1000 = 259,200,000 milliseconds; the L suffix makes the final
         * multiply a long operation.
         */
        public static long rateAppAfterDonationMillis = 3 * 24 * 60 * 60 * 1000L; //3 days

        public static int androidAppNotUpdated = 33333;

        public static int watchAppNotUpdated = 55555;

        public static int dummyFaceNotUpdated = 99999;
    }


    //////////////// ThirdPartyApps info
    public static class ThirdPartyApps {
        /**
         * Names an external watch app and holds its UUID so it can be started or closed on the
         * watch.
         */
        public static class ThirdPartyApp {
            public String ApplicationName;
            public UUID PebbleAppUUID;

            public ThirdPartyApp(String ApplicationName, String PebbleAppUUIDString) {
                this.ApplicationName = ApplicationName;
                // UUID.fromString accepts upper- or lower-case hex, but throws
                // IllegalArgumentException on a malformed string; since instances live in a static
                // array, a bad string would fail class initialization.
                this.PebbleAppUUID = UUID.fromString(PebbleAppUUIDString);
            }

            /**
             * Starts the app only while a watch is connected; otherwise a "watch disconnected"
             * toast is shown and nothing is sent.
             */
            public void Start(Context context) {
                if (PebbleKit.isWatchConnected(context)) {
                    PebbleKit.startAppOnPebble(context, PebbleAppUUID);
                } else {
                    Definitions.ShowToast(context, context.getString(R.string.PebbleWatchDisconnected), true);
                }
            }

            /**
             * Mirror of Start: closes the app by UUID, or shows the same toast when no watch is
             * connected.
             */
            public void Close(Context context) {
                if (PebbleKit.isWatchConnected(context)) {
                    PebbleKit.closeAppOnPebble(context, PebbleAppUUID);
                } else {
                    Definitions.ShowToast(context, context.getString(R.string.PebbleWatchDisconnected), true);
                }
            }

            @Override
            public String toString() {
                return ApplicationName;
            }
        }

        /**
         * Lookups below match by name or by the name's hashCode, so names must stay distinct.
         */
        public static final ThirdPartyApp ThirdPartyApps[] = {
                new ThirdPartyApp("Canvas", "654DB887-5135-4B22-BE8B-2E1B5C0CB49D"),
                new ThirdPartyApp("Evernote", "e0898619-eccd-4370-9141-2ce19b91c432"),
                new ThirdPartyApp("Foursquare", "d6dbcb9f-0614-4898-998c-b7b63e7ce57c"),
                new ThirdPartyApp("Glance", "4b760064-1488-4044-967a-1b1d3ab30574"),
                new ThirdPartyApp("K9ToPebble", "c4447eb9-5f01-4f3f-92b8-d2ea8f209830"),
                new ThirdPartyApp("Music Boss", "e4168f6c-b485-4b6f-99c4-94aa957e86d5"),
                new ThirdPartyApp("Notification Center", "0a7575eb-e5b9-456b-8701-3eacb62d74f1"),
                new ThirdPartyApp("PebbleApps", "AF29C74B-1C40-4DED-A48A-6E6C8C0EFCC1"),
                new ThirdPartyApp("Pebble-Cal 2.0", "38e4b1ab-474e-4fec-bd42-dbd220c6cd51"),
                new ThirdPartyApp("Pebble Calendar", "B41E3DCF-6162-4147-9C58-643E1091FB93"),
                new ThirdPartyApp("Pebble Cards", "436fe462-4aa0-4ca3-bd2c-2c8e72b03281"),
                new ThirdPartyApp("Pebble Dialer", "158a074d-85ce-43d2-ab7d-14416ddc1058"),
                new ThirdPartyApp("PebbleNotes", "5841ffd7-908f-4226-b687-bf6ff64cc8c5"),
                new ThirdPartyApp("Pebble RSS", "1941e614-9163-49bd-ba01-6d7fa71eedac"),
                new ThirdPartyApp("PebbleTasker", "493a7184-c4eb-485f-bf5a-dcec00c7f6f8"),
                new ThirdPartyApp("uTorrent Remote", "25a9793b-3c40-4f38-8144-5fe49a2f6ddf"),
                new ThirdPartyApp("WatchNote", "f747b7c6-b5f9-41bd-ac64-105801176478")
        };

        /**
         * Exact, case-sensitive match on the name; an unknown name, or null, returns null.
         */
        public static ThirdPartyApp getThirdPartyApp(String ApplicationName) {
            for (int i = 0; i < ThirdPartyApps.length; i++) {
                if (ThirdPartyApps[i].ApplicationName.equals(ApplicationName)) {
                    return ThirdPartyApps[i];
                }
            }
            return null;
        }

        /**
         * Compares String.hashCode of each name with the given value and returns the first hit, so
         * two names with equal hash codes would always resolve to the earlier entry.
         */
        public static ThirdPartyApp getThirdPartyApp(int HashCode) {
            for (int i = 0; i < ThirdPartyApps.length; i++) {
                if (ThirdPartyApps[i].ApplicationName.hashCode() == HashCode) {
                    return ThirdPartyApps[i];
                }
            }
            return null;
        }

    }

    ///////////////////////////////////OTHER STATIC METHODS
    public static void ShowToast(Context context, String msg, boolean appName, boolean longToast) {
        // With the app-name prefix the toast is always short and longToast is ignored; without it
        // longToast chooses between long and short.
        if (appName) {
            // The text becomes "<app name>:" followed by a line break and then the message.
            Toast.makeText(context, String.format("%s:\n%s", getApplicationName(context), msg), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, msg, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shorthand that always asks for a short toast.
     */
    public static void ShowToast(Context context, String msg, boolean appName) {
        Definitions.ShowToast(context, msg, appName, false);
    }

    /**
     * Builds and shows a modal dialog with one "Ok" button; nothing waits for it to be closed.
     */
    public static void showOkAlertDialog(Context context, String title, String text) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);

        dlgAlert.setTitle(title);
        dlgAlert.setMessage(text);
        // Cancelable, so the back key can also close the dialog.
        dlgAlert.setCancelable(true);

        // The listener does nothing; pressing the button just lets the dialog close.
        dlgAlert.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog alert = dlgAlert.create();

        alert.show();
    }

    /**
     * Uses the cached application name as the title.
     */
    public static void showOkAlertDialog(Context context, String text) {
        Definitions.showOkAlertDialog(context, Definitions.getApplicationName(context), text);
    }

    /**
     * Returns true only if the watch reports firmware major version 2 or higher; otherwise it
     * shows an explanatory dialog and returns false.
     */
    public static boolean checkNotifyPebbleFWVersion(Activity activity) {
        boolean ok = true;
        // Stays 0 when the version info is null or the query throws, so an unknown version is
        // treated as too old.
        int PebbleFWVersion = 0;
        try {
            PebbleKit.FirmwareVersionInfo pebbleFWInfo = PebbleKit.getWatchFWVersion(activity);
            if (pebbleFWInfo != null)
                PebbleFWVersion = pebbleFWInfo.getMajor();
        } catch (Exception e) {
            //nothing to do
        }

        //Firmware 2.x or newer is required
        if (PebbleFWVersion < 2) {
            // The dialog is shown on the given activity before false is returned.
            showOkAlertDialog(activity, activity.getString(R.string.PebbleFW2Required));
            ok = false;
        }
        return ok;
    }

    /**
     * Shows a help dialog that loads the named HTML page from the "help" asset folder into a
     * WebView.
     */
    public static void showHelp(final Activity activity, String pageName) {
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent because the dialog builder attaches it.
        View layout = li.inflate(R.layout.dialog_help, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(layout);

        //Load page
        final WebView wvContent = (WebView) layout.findViewById(R.id.wvContent);
        // pageName is used as the file name without the ".html" extension, e.g. "Index" loads
        // help/Index.html.
        wvContent.loadUrl("file:///android_asset/help/" + pageName + ".html");

        //Set events
        DialogInterface.OnClickListener indexClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Opens a fresh help dialog on the index page; the current one closes as its
                // button is pressed.
                Definitions.showHelp(activity, "Index");
            }
        };

        DialogInterface.OnClickListener onlineClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The WebView's current URL is read at click time, so links followed inside the
                // dialog change which page is opened.
                String url = wvContent.getUrl();
                String page = url.substring(url.lastIndexOf("/") + 1);
                Intent viewOnlineIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://help.example/PebbleTaskWatch/" + page));
                activity.startActivity(viewOnlineIntent);

            }
        };

        // Index uses the negative slot and ViewOnline the positive slot, so either button also
        // closes the dialog.
        builder.setNegativeButton(activity.getString(R.string.Index), indexClickListener);
        builder.setPositiveButton(activity.getString(R.string.ViewOnline), onlineClickListener);

        AlertDialog dialog = builder.create();
        dialog.setTitle(activity.getString(R.string.Help));
        dialog.show();
    }

    /**
     * Codes for button events sent by the watch, three per button in the order back, up, select,
     * down: for button index k starting at 0, click is 3k + 1, double click 3k + 2 and long click
     * 3k + 3, so the down button (k = 3) gives 10, 11 and 12.
     */
    public static class Buttons {
        public static final long BTTN_BACK_CLICK = 1;
        public static final long BTTN_BACK_DOUBLE_CLICK = 2;
        public static final long BTTN_BACK_LONG_CLICK = 3;

        public static final long BTTN_UP_CLICK = 4;
        public static final long BTTN_UP_DOUBLE_CLICK = 5;
        public static final long BTTN_UP_LONG_CLICK = 6;

        public static final long BTTN_SELECT_CLICK = 7;
        public static final long BTTN_SELECT_DOUBLE_CLICK = 8;
        public static final long BTTN_SELECT_LONG_CLICK = 9;

        public static final long BTTN_DOWN_CLICK = 10;
        public static final long BTTN_DOWN_DOUBLE_CLICK = 11;
        public static final long BTTN_DOWN_LONG_CLICK = 12;

    }
}
