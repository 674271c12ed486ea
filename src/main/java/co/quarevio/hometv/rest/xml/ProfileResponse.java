package co.quarevio.hometv.rest.xml;

import android.text.TextUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The user profile from the profile service of the "user" module. Every element is optional.
 */
@Root(name = "response", strict = false)
public class ProfileResponse {

    @Element(name = "subscription_expiration_date", required = false)
    public String subscriptionExpirationDate;

    /**
     * Written as "yyyy-MM-dd HH:mm:ss z" (or "yyyy-MM-dd"); null when absent.
     */
    @Element(name = "profile_update_date", required = false)
    public Date profileUpdateDate;

    @Element(name = "max_allowed_devices", required = false)
    public String maxAllowedDevices;

    @Element(name = "active_devices", required = false)
    public String activeDevices;

    @Element(name = "rating_type", required = false)
    public String ratingType;

    @Element(required = false)
    public String rating;

    @Element(name = "subscriber_id", required = false)
    public String subscriberId;

    @Element(name = "external_id", required = false)
    public String externalId;

    @Element(required = false)
    public String username;

    @Element(required = false)
    public String pin;

    @Element(name = "purchase_pin", required = false)
    public String purchasePin;

    @Element(name = "application_language", required = false)
    public String activeLanuage;

    /**
     * Comma-separated filter ids, e.g. "3,7".
     */
    @Element(name = "active_filters", required = false)
    public String activeFilters;

    @Element(name = "picture_format", required = false)
    public String pictureFormat;

    @Element(name = "parental_control_mode", required = false)
    public String parentalControl;

    /**
     * "1" means adult content is enabled.
     */
    @Element(name = "adult_enable", required = false)
    public String adultEnable;

    @Element(required = false)
    public String packages;

    /**
     * "full_screen" fills the screen; any other picture format keeps the original.
     */
    public boolean forceFullscreen() {
        return "full_screen".equals(pictureFormat);
    }

    /**
     * "hide" is matched in any letter case; null or empty means programs are not hidden.
     */
    public boolean hidePrograms() {
        return !TextUtils.isEmpty(parentalControl) && "hide".equals(parentalControl.toLowerCase());
    }
}
