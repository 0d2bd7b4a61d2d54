/*
 * Shows a dialog warning that the license expires soon, and opens the pricing page in a viewer on
 * request. All text and the link come from string resources.
 */
package at.bravalia.anyline.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import at.bravalia.anyline.R;

/**
 * Tells the user that the license expires soon.
 */
public final class LicenseExpirationHelper {

    private LicenseExpirationHelper() {
    }

    public static void showExpirationDialog(Context context, DialogInterface.OnClickListener continueScanning,
                                            DialogInterface.OnClickListener openPricing) {
        // The dialog cannot be cancelled, so the user must pick continue or pricing; each button
        // runs the listener it was given.
        new AlertDialog.Builder(context)
                .setTitle(R.string.license_expiration_title)
                .setMessage(R.string.license_expiration_message)
                .setPositiveButton(R.string.license_expiration_continue, continueScanning)
                .setNegativeButton(R.string.license_expiration_pricing, openPricing)
                .setCancelable(false)
                .show();
    }

    public static void showPricingPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.license_pricing_url)));
        // Required when the context is not an activity, since starting an activity from such a
        // context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
