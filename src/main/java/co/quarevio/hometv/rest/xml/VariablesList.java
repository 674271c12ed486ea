/*
 * Holds a list of named variables that can look up a value by name and expand placeholders in
 * URLs.
 */
package co.quarevio.hometv.rest.xml;

import co.quarevio.hometv.AppData;

import java.util.ArrayList;

public class VariablesList extends ArrayList<variable>{
	public String getValueByName(String name) {

		// Returns the first match's value, or an empty string when nothing matches.
		for(variable res: this){
			if(name.equals(res.variableName))
				return res.variableValue;
		}
		return "";
	}
	
	
	public String parseUrl(String url){
		if(url == null)
			return null;
		
		for(variable res: this){
			
			// Each variable name is replaced wherever it appears, in list order, before the fixed
			// language and application id placeholders.
			if(res.variableValue != null && 
					res.variableName != null)
			url = url.replace(res.variableName, res.variableValue);
		}

		url = url.replace("{language}", AppData.defaultLanguage);
		url = url.replace("{application_id}", "home_tv_mobile_android");
		return url;
	}
}
