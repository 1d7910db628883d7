package com.pelvotia.gamelib;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Composes an HTML e-mail and lets the user pick the mail app; a toast says so when there is none.
 */
public class EmailSender {

    private final Activity mActivity;

    public EmailSender(Activity activity) {
        mActivity = activity;
    }

    /** An empty address leaves the recipient to the user. */
    public void send(String to, String subject, String htmlBody) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
        if (!TextUtils.isEmpty(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        }

        // The chooser itself always starts, so the mail apps are looked up first.
        if (mActivity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            Toast.makeText(mActivity, R.string.no_email_clients, Toast.LENGTH_SHORT).show();
        } else {
            mActivity.startActivity(Intent.createChooser(intent, null));
        }
    }
}
