// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks (not served here; short links are resolved
// by Google's servers): for a long dynamic link (a "link" query parameter on a *.page.link uri or on
// one of the app's own dynamic-link hosts, vendorapp.links.example and vendor.links.example) the
// result carries that parameter; any other intent is no dynamic link and gives a null result.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.List;

public class FirebaseDynamicLinks {

    private static final String DYNAMIC_LINK_DOMAIN = ".page.link";
    private static final List<String> APP_HOSTS = Arrays.asList("vendorapp.links.example", "vendor.links.example");

    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        String host = data == null ? null : data.getHost();
        if (host == null || !(host.endsWith(DYNAMIC_LINK_DOMAIN) || APP_HOSTS.contains(host)) || !data.isHierarchical()) {
            return Tasks.forResult(null);
        }
        String deepLink = data.getQueryParameter("link");
        return Tasks.forResult(deepLink == null ? null : new PendingDynamicLinkData(Uri.parse(deepLink)));
    }
}
