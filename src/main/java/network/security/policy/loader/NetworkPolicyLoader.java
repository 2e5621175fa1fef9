/*
 * Reads a compiled XML resource with a pull parser and, at the first base-config element, sets the
 * process-wide cleartext permission from its cleartextTrafficPermitted attribute.
 */
package network.security.policy.loader;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.security.NetworkSecurityPolicy;

import org.xmlpull.v1.XmlPullParser;

/**
 * Applies the base configuration of a network security config resource to the process's policy at
 * start: whether cleartext traffic is permitted.
 */
public final class NetworkPolicyLoader {
    private NetworkPolicyLoader() {
    }

    public static void init(Context context, int xmlResId) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "base-config".equals(parser.getName())) {
                    // A base-config without the attribute counts as true and permits cleartext; a
                    // document with no base-config reaches END_DOCUMENT and leaves the policy
                    // unchanged.
                    boolean permitted = parser.getAttributeBooleanValue(null, "cleartextTrafficPermitted", true);
                    NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(permitted);
                    return;
                }
            }
        } catch (Exception e) {
            // Any resource or parse failure becomes an unchecked exception, so the caller fails at
            // start instead of running on an unread policy.
            throw new IllegalStateException("Unreadable network security config", e);
        }
    }
}
