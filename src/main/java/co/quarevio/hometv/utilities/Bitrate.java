/*
 * Holds one stream bitrate that Simple XML annotations map from a bitrate element: a numeric
 * value, a unit string and a quality name, which the constructor turns into a Quality level kept
 * outside the XML mapping.
 */
package co.quarevio.hometv.utilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="bitrate")
public class Bitrate {

    public enum Quality {
        Poor,
        Low,
        Good,
        Middle,
        High;

        /**
         * Matches the exact, case-sensitive name; any other input, null included, falls back to
         * Poor.
         */
        public static Quality fromString(String name) {
            for(Quality quality : values()) {
                if (quality.name().equals(name)) {
                    return quality;
                }
            }
            return Poor;
        }
    }

    @Element (name="value")
    public int value = 300;

    @Element (name="bandwidth")
    public String unit = "Kpbs";

    @Element (name="name")
    public String quality;

    public Quality qualityLevel = Quality.Poor;

    public Bitrate(
            @Element(name="value") int value,
            @Element(name="bandwidth") String unitType,
            @Element(name="name") String quality

    ) {
        this.value = value;
        this.unit = unitType;
        this.qualityLevel = Quality.fromString(quality);
    }
}
