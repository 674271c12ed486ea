package co.quarevio.hometv.utilities;

/**
 * A version as its maker writes it, e.g. "3.45.1".
 */
public class SoftwareVersion {

    private final String mVersion;

    public SoftwareVersion(String version) {
        mVersion = version;
    }

    public String dumpToString() {
        return mVersion;
    }
}
