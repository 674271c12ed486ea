package co.quarevio.hometv.rest.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One {@code <variable><name/><value/></variable>} entry of the identify answer's variables list.
 */
@Root(strict = false)
public class variable {
	@Element(name = "name")
	public String variableName;

	@Element(name = "value", required = false)
	public String variableValue;
}
