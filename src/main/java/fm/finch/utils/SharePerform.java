/*
 * Prepares a share link and opens a system chooser for it. The constructor cleans the text once:
 * it URL-decodes it, cuts off any query part and removes each "app." substring. perform() then
 * offers a mail intent as the chooser's main target, plus extra entries for installed plain-text
 * share apps whose package names match a fixed set of substrings. The result comes back to the
 * activity under REQUEST_SHARE. With a null activity the text stays null, and perform() does
 * nothing.
 */
package fm.finch.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import fm.finch.agentapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SharePerform {
	public static int REQUEST_SHARE = 12131;
	private Activity mActivity;
	private String mExtraText;

	public SharePerform(Activity act, String text) {
		if (act != null) {
			this.mActivity = act;
			try {
				// Decoding turns %XX escapes and '+' into characters, e.g. "a%20b" becomes "a b".
				// A malformed escape raises IllegalArgumentException, and then the raw text is
				// kept.
				this.mExtraText = URLDecoder.decode(text, "utf-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				e.printStackTrace();
				this.mExtraText = text;
			}

			if (mExtraText.contains("?")) {
				// split takes a regex, and a bare "?" there is a quantifier, so it is quoted. Only
				// the part before the first "?" survives, e.g. "x.com/p?id=1" becomes "x.com/p".
				mExtraText = (mExtraText.split(Pattern.quote("?")))[0];
			}

			if (mExtraText.contains("app.")) {
				// Removes every occurrence, not just a leading one, e.g. "app.site.com/a" becomes
				// "site.com/a".
				mExtraText = mExtraText.replace("app.", "");
			}
		}
	}

	public void perform() {
		if (mActivity != null && mExtraText != null) {
			// This mail intent is the chooser's own target; the loop below may pin it to a mail
			// package.
			final Intent emailIntent = new Intent();
			emailIntent.setAction(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mExtraText);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
			emailIntent.setType("message/rfc822");

			PackageManager pm = mActivity.getPackageManager();
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");

			Intent openInChooser = Intent.createChooser(emailIntent, mActivity.getResources().getString(R.string.send_to));
			// Queries with the plain-text intent rather than the mail one, so the list covers
			// text-sharing apps.
			List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
			List<LabeledIntent> intentList = new ArrayList<>();
			for (int i = 0; i < resInfo.size(); i++) {
				ResolveInfo ri = resInfo.get(i);
				String packageName = ri.activityInfo.packageName;
				// Matching is by substring. If several packages match, the last one seen is the
				// one the mail intent is pinned to.
				if (packageName.contains("android.email")) {
					emailIntent.setPackage(packageName);
				} else if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("sms") || packageName.contains("android.gm") || packageName.contains("vkontakte")) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					if (packageName.contains("twitter")) {
						intent.putExtra(Intent.EXTRA_TEXT, mExtraText);
					} else if (packageName.contains("facebook")) {
						intent.putExtra(Intent.EXTRA_TEXT, mExtraText);
					} else if (packageName.contains("vkontakte")) {
						intent.putExtra(Intent.EXTRA_TEXT, mExtraText);
					} else if (packageName.contains("sms")) {
						intent.putExtra(Intent.EXTRA_TEXT, mExtraText);
					} else if (packageName.contains("android.gm")) {
						intent.putExtra(Intent.EXTRA_TEXT, mExtraText);
						intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
						intent.setType("message/rfc822");
					}

					// LabeledIntent makes the chooser show the app's own label and icon for this
					// entry.
					intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
				}
			}

			LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
			// EXTRA_INITIAL_INTENTS makes the chooser list these entries ahead of the targets it
			// resolves itself.
			openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
			mActivity.startActivityForResult(openInChooser, REQUEST_SHARE);
		}
	}
}
