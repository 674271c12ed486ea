/*
 * Maps the root "response" element of an identify reply: session and subscriber ids, resource
 * lists read from under a "modules" element, bitrates, languages, URL variables, icon base URLs
 * and update information. Non-strict mode lets unknown elements pass. The epg_sqlite_url element
 * is taken through the constructor, which derives dbUrl from it by removing every
 * "client_api.php/".
 */
package co.quarevio.hometv.rest.xml;

import co.quarevio.hometv.utilities.Bitrate;
import co.quarevio.hometv.utilities.BitrateList;
import co.quarevio.hometv.utilities.Language;
import co.quarevio.hometv.utilities.LanguageList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "response", strict=false)
public class IdentifyResponse {
	@Element(name = "delivery_method", required = false)
	public String deliveryMethod;
	
	@Element(name = "user")
	@Path(value="modules")
	public static ResourcesList userResources;
	
	@Element(name = "channel")
	@Path(value="modules")
	public ResourcesList channelResources;
	
	@Element(name = "image")
	@Path(value="modules")
	public ResourcesList imageResources;
	
	@Element(name = "reminder")
	@Path(value="modules")
	public ResourcesList reminderResources;
	
	@ElementList(name = "bitrates", required = false, type = Bitrate.class)
	public BitrateList bitrates;
	
	@ElementList(name = "languages", required = false, type = Language.class)
	public LanguageList languages;
	
	@Element(name = "language_source", required = false)
	public String localizationUrl;
	
	@Element(name = "application_id", required = false)
	public String applicationID;
	
	@Element(name = "subscriber_id", required = false)
	public String subscriberID;
	
	@Element(name = "default_language", required = false)
	public String defaultLanguage;
	
	/**
	 * Elements without required=false, such as this one, make Simple's read throw when they are
	 * absent.
	 */
	@Element(name = "login_required")
	public int loginRequired;
	
	@Element(name = "session_id")
	public String sessionId;
	
	@Element(name = "epg_icon_base_url")
	public String epgImgBaseUrl;
	
	@Element(name = "genre_icon_base_url")
	public String genreIconBaseUrl;
	
	@Element(name = "epg_program_category_icon_base_url")
	public String categoryIconBaseUrl;
	
	@Element(name = "help", required=false)
	public String helpData;
	
	@Element(name= "legal", required=false)
	public String legalData;
	
	/**
	 * Entries are variable objects; VariablesList.parseUrl uses them to expand placeholders in
	 * URLs.
	 */
	@ElementList (name="variables", required=false, type=variable.class)
	public VariablesList variables;
	
	@Element(name = "error_reporting_level", required=false)
	public int errorReportingLevel;

	@Element(name = "application_new_version", required=false)
    public String appLatestVersion;

	@Element(name = "application_update_url", required=false)
    public String appUpdateUrl;

	@Element(name = "application_force_update", required=false)
    public boolean appForceUpdate;

    @Element(name = "epg_sqlite_url")
	String epgSqliteURL;
	public String dbUrl;

	/**
	 * Simple matches this parameter to the element through its annotation; for example
	 * "a/client_api.php/b" becomes "a/b".
	 */
	IdentifyResponse(@Element(name = "epg_sqlite_url") String epgSqliteUrl){
		dbUrl = epgSqliteUrl.replace("client_api.php/", "");
	}
}
