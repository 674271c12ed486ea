package co.quarevio.hometv.utilities;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="language")
public class Language {

    @Element(name="code")
    public String languageCode;

    @Element(name="flag_url")
    public String flagUrl;

    /**
     * Simple XML fills these parameters from the code and flag_url elements.
     */
    public Language(
            @Element(name="code") String languageCode,
            @Element(name="flag_url") String flagUrl
    ) {
        this.languageCode = languageCode;
        this.flagUrl = flagUrl;
    }
}
