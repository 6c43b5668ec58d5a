/*
 * JAXB root for the CustomRuleList element of a memory policy. It holds a list of
 * PEPExceptionElement entries, each wrapping its own threat rule list.
 */
package com.lanretro.platform.bridge.policy.domain.sepm.mempolicy.schema;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CustomRuleList")
public class CustomRuleList {
	private List<PEPExceptionElement> PEPException;

	public List<PEPExceptionElement> getPEPException() {
		return this.PEPException;
	}

	public void setPEPException(List<PEPExceptionElement> pEPException) {
		this.PEPException = pEPException;
	}

	@Override
	public String toString() {
		// Prints the list through List.toString, so each element's own toString is nested inside
		// the brackets.
		return "CustomRuleList [ PEPException = " + this.PEPException + ", ]";
	}
}
