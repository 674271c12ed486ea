/*
 * Maps a login reply's user details, tokens, rating settings and the use_mobile_networks element.
 * hidePrograms reports whether parental control mode is "hide", ignoring case. The nested
 * MobileDataBlock is built through its constructor from the element's text and its read-only
 * attribute.
 */
package co.quarevio.hometv.rest.xml;

import android.text.TextUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "response", strict=false)
public class LoginResponse {

    @Element
    public long id;

    @Element(name = "first_name")
    public String firstName;

    @Element(name = "last_name")
    public String lastName;

    @Element(required = false)
    public String email;

    @Element(required = false)
    public String pin;

    @Element(required = false)
    public String rating;

    @Element(name = "rating_type", required = false)
    public String ratingType;

    @Element(name = "session_token", required = false)
    public String sessionToken;

    @Element(name = "secure_streaming_token", required = false)
    public String streamingToken;

    @Element(name = "parental_control_mode", required = false)
    public String parentalControl;

    @Element(name = "use_mobile_networks")
    public MobileDataBlock use3g;

    public boolean hidePrograms() {
        // An empty or missing mode gives false; "HIDE" and "hide" both give true.
        return !TextUtils.isEmpty(parentalControl) && "hide".equals(parentalControl.toLowerCase());
    }

    public static class MobileDataBlock {

        boolean booleanFromString(String str) {
            // Only the exact string "1" is true; null, "0" or " 1" give false.
            return "1".equals(str);
        }

        @Text
        String val;

        @Attribute(name = "read-only")
        String readOnly;

        public boolean isReadOnly;
        public boolean value;

        /**
         * Simple passes the text and the attribute here; for example text "1" with read-only "0"
         * gives value true and isReadOnly false.
         */
        MobileDataBlock(@Text String value, @Attribute(name = "read-only") String readOnly) {
            this.value = booleanFromString(value);
            this.isReadOnly = booleanFromString(readOnly);
        }
    }
}
